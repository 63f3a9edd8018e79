/*
 * Reads, exports, restores and replaces the game's save.dat and identity.cfg while holding an
 * exclusive lock on game.lock, so these steps never run while the game holds that lock. Restores
 * and cloud replacements don't write the live files directly: they first write the whole archive
 * atomically to the save-restore.zip journal, then recoverLocked copies its identity and save into
 * filesDir and deletes the journal. Every locked entry point calls recoverLocked first, so a
 * journal left by an interrupted run is finished before anything else happens. Exports decrypt a
 * phone save with its identity's IMEI if needed and re-encrypt it with a fresh random 4-byte code.
 */
package de.evberen.phantomkingdom

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object SaveBackup {
    // Runs the action while holding the game lock; fails if the game already holds it.
    internal fun <T> locked(context: Context, action: () -> T): T =
        RandomAccessFile(File(context.noBackupFilesDir, "game.lock"), "rw").use { lockFile ->
            val acquired = try { lockFile.channel.tryLock() } catch (_: OverlappingFileLockException) { null }
                ?: throw GameRunningException()
            acquired.use { action() }
        }

    /**
     * hasPending and recoverLocked count either the base file or its ".bak" sibling as a pending
     * journal.
     */
    private fun journal(context: Context) = AtomicFile(File(context.noBackupFilesDir, "save-restore.zip"))
    fun hasPending(context: Context): Boolean {
        val journal = journal(context).baseFile
        return journal.exists() || File(journal.path + ".bak").exists()
    }

    /**
     * On failure, failWrite discards the partial output so the earlier contents stay, and the
     * IOException is rethrown.
     */
    private fun atomicWrite(file: AtomicFile, bytes: ByteArray) {
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (e: IOException) {
            file.failWrite(output)
            throw e
        }
    }

    // Applies a pending restore journal to the live save files, then removes it.
    private fun recoverLocked(context: Context) {
        val journal = journal(context)
        if (!journal.baseFile.exists() && !File(journal.baseFile.path + ".bak").exists()) return
        val save = journal.openRead().use { SaveArchive.read(it) }
        // Identity is written before the save, and each write is atomic only on its own; if the
        // process dies between them, the journal survives and the next call rewrites both.
        atomicWrite(AtomicFile(File(context.filesDir, "identity.cfg")), save.identity)
        atomicWrite(AtomicFile(File(context.filesDir, "save.dat")), save.save)
        journal.delete()
        // A journal that couldn't be deleted would be applied again on every later call, so it is
        // reported as an error.
        if (journal.baseFile.exists() || File(journal.baseFile.path + ".bak").exists())
            throw IOException("Could not finish the pending restore.")
    }

    fun recover(context: Context) { locked(context) { recoverLocked(context) } }

    /**
     * Skips taking the lock; the caller must already hold game.lock, since locked would fail on a
     * lock this process already holds.
     */
    @JvmStatic @Throws(IOException::class)
    fun recoverUnderGameLock(context: Context) = recoverLocked(context)

    private fun currentSave(context: Context): SaveArchive {
        val save = File(context.filesDir, "save.dat")
        val identity = File(context.filesDir, "identity.cfg")
        if (!save.isFile || !identity.isFile) throw IOException("No save and N-Gage ID found. Save a game first.")
        // Sizes are checked before readBytes, so neither file is read when it exceeds
        // ENCRYPTED_SIZE or 4096 bytes.
        if (save.length() > PhoneSave.ENCRYPTED_SIZE ||
            identity.length() > 4096L) {
            throw IOException("Save or N-Gage ID is too large.")
        }
        return SaveArchive.validate(save.readBytes(), identity.readBytes())
    }

    // Re-encrypts the plaintext save for the target IMEI with a fresh random code.
    private fun encryptedFor(archive: SaveArchive, targetImei: String): ByteArray {
        val plaintext = if (PhoneSave.isPhoneSave(archive.save))
            PhoneSave.decrypt(archive.save, SaveArchive.identityImei(archive.identity))
        else archive.save
        // A new code is drawn on every call, so repeated exports of one save use different codes.
        val randomCode = ByteArray(4).also { SecureRandom().nextBytes(it) }
        return PhoneSave.encrypt(plaintext, targetImei, randomCode)
    }

    fun export(context: Context, uri: Uri) = locked(context) {
        recoverLocked(context)
        val current = currentSave(context)
        val encrypted = encryptedFor(current, SaveArchive.identityImei(current.identity))
        // "wt" truncates the chosen file; the null check runs inside use, which accepts a null
        // stream.
        context.contentResolver.openOutputStream(uri, "wt").use { output ->
            if (output == null) throw IOException("Cannot open the selected file.")
            SaveArchive(encrypted, current.identity).write(output)
        }
    }

    // Writes a zip holding the encrypted save body and its 4-byte key file.
    fun exportPhone(context: Context, uri: Uri) = locked(context) {
        recoverLocked(context)
        val current = currentSave(context)
        val target = SaveArchive.identityImei(current.identity)
        val encrypted = encryptedFor(current, target)
        val out = context.contentResolver.openOutputStream(uri, "wt")
            ?: throw IOException("Cannot open the selected file.")
        // encrypted is split into two entries: the first PHONE_FILE_SIZE bytes form save.dat, the
        // next 4 bytes form the key file, so it needs at least PHONE_FILE_SIZE + 4 bytes.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("save.dat"))
            zip.write(encrypted, 0, PhoneSave.PHONE_FILE_SIZE)
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("101fd3dd.ini"))
            zip.write(encrypted, PhoneSave.PHONE_FILE_SIZE, 4)
            zip.closeEntry()
        }
    }

    fun readSelection(context: Context, uri: Uri): ByteArray {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open the selected file.")
        // Passes a limit of 131072 bytes (128 KiB) to readLimited.
        return input.use { SaveArchive.readLimited(it, 131072) }
    }

    fun restore(context: Context, archive: SaveArchive) = locked(context) {
        // An older journal is applied first so the new one doesn't overwrite it; the new archive
        // is then journaled and applied, and a crash after the journal write is finished by the
        // next locked call.
        recoverLocked(context)
        val archiveBytes = ByteArrayOutputStream().also { archive.write(it) }.toByteArray()
        val journal = journal(context)
        atomicWrite(journal, archiveBytes)
        recoverLocked(context)
    }

    fun readLocal(context: Context): SaveArchive? = locked(context) { readLocalLocked(context) }

    fun readLocalLocked(context: Context, requireIdentity: Boolean = false): SaveArchive? {
        recoverLocked(context)
        val save = File(context.filesDir, "save.dat")
        val identity = File(context.filesDir, "identity.cfg")
        // With requireIdentity, a save lacking identity.cfg is an error instead of a null result.
        if (requireIdentity && save.isFile && !identity.isFile)
            throw IOException("The local save has no N-Gage ID. Restore a backup before syncing.")
        return if (save.isFile && identity.isFile) currentSave(context) else null
    }

    /**
     * Returns 0 when save.dat doesn't exist.
     */
    fun localModified(context: Context): Long = File(context.filesDir, "save.dat").lastModified()

    fun replaceFromCloud(
        context: Context,
        archive: SaveArchive,
        backupName: String = "save-before-cloud.zip",
    ) = locked(context) { replaceFromCloudLocked(context, archive, backupName) }
    fun replaceFromCloudLocked(context: Context, archive: SaveArchive, backupName: String) {
        recoverLocked(context)
        val save = File(context.filesDir, "save.dat")
        val identity = File(context.filesDir, "identity.cfg")
        // Only a complete pair is backed up, overwriting any earlier backup with the same name,
        // before the replacement goes through the journal.
        if (save.isFile && identity.isFile) {
            val previous = ByteArrayOutputStream()
            SaveArchive(save.readBytes(), identity.readBytes()).write(previous)
            atomicWrite(AtomicFile(File(context.noBackupFilesDir, backupName)), previous.toByteArray())
        }
        val replacement = ByteArrayOutputStream().also { archive.write(it) }.toByteArray()
        atomicWrite(journal(context), replacement)
        recoverLocked(context)
    }
}
