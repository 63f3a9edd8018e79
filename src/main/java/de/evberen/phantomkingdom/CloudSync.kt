package de.evberen.phantomkingdom

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Keeps the save in sync with Play Games cloud storage.
 *
 * Every sync works the same way: take the save on this device and the newest
 * cloud save, and compare both with the last state both sides agreed on.
 * When only one side changed, that side wins; when both changed, the player
 * has to choose.
 */
object CloudSync {
    private const val PREFS = "cloud_save"
    private const val KEY_BASE = "base" // fingerprint both sides agreed on
    private const val KEY_LAST = "last_sync" // epoch millis of the last good sync

    const val SNAPSHOT_NAME = "phantomkingdom-save"

    enum class Action { NONE, UPLOAD, DOWNLOAD, CONFLICT }

    sealed interface Result {
        /** Sign-in to Play Games did not succeed. */
        data object NotSignedIn : Result

        data object InSync : Result

        data object Uploaded : Result

        data object Downloaded : Result

        /** Both sides changed; the player has to choose. */
        data class Conflict(
            val local: SaveSummary,
            val cloud: SaveSummary,
        ) : Result

        /** The game is running. */
        data object Busy : Result

        data object Disabled : Result

        data class Failed(val message: String) : Result
    }

    /**
     * Reconcile local and cloud where both may have moved.
     *
     * @param local this device's save, null if it has none.
     * @param cloud the cloud save, null if there is none yet.
     * @param base fingerprint both sides agreed on last time, null if unknown.
     */
    fun decide(
        local: String?,
        cloud: String?,
        base: String?,
    ): Action =
        when {
            // Neither side has a save, so there is nothing to move and nothing to remember.
            local == null && cloud == null -> Action.NONE
            // Equal fingerprints need no transfer whatever the base says; this comes before any
            // base check.
            local == cloud -> Action.NONE
            // With one side missing, the other wins without consulting the base.
            cloud == null -> Action.UPLOAD
            local == null -> Action.DOWNLOAD
            // Reached only when both exist and differ, so a local save still matching the base
            // means the cloud side changed.
            local == base -> Action.DOWNLOAD // only the cloud moved
            cloud == base -> Action.UPLOAD // only this device moved
            else -> Action.CONFLICT // both moved
        }

    /** SHA-256 hex digest of the save and its identity. */
    fun fingerprint(archive: SaveArchive): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(archive.save)
        // A zero byte separates the save from the identity in the hashed input.
        digest.update(0)
        digest.update(archive.identity)
        // Each byte becomes two hex digits, so the 32-byte digest gives a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Cloud snapshots hold the serialized save archive. */
    fun encode(archive: SaveArchive): ByteArray = ByteArrayOutputStream().also(archive::write).toByteArray()

    @Throws(IOException::class)
    fun decode(data: ByteArray): SaveArchive = SaveArchive.read(ByteArrayInputStream(data))

    // --- Bookkeeping ---

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun base(context: Context): String? = prefs(context).getString(KEY_BASE, null)

    fun lastSync(context: Context): Long = prefs(context).getLong(KEY_LAST, 0L)

    private fun remember(
        context: Context,
        fingerprint: String,
    ) = prefs(context)
        .edit()
        .putString(KEY_BASE, fingerprint)
        .putLong(KEY_LAST, System.currentTimeMillis())
        .apply()

    /**
     * Without a base, two differing saves are no longer treated as a one-sided change; decide
     * reports a conflict.
     */
    fun forget(context: Context) = prefs(context).edit().clear().apply()

    // --- Syncing ---

    /**
     * Reconcile with the cloud. May write to disk and network, call off the main thread.
     *
     * @param interactive a player asked for it, allow the sign-in sheet when it is needed.
     */
    fun sync(
        activity: Activity,
        interactive: Boolean,
    ): Result {
        // Checked before sign-in, so no sign-in sheet appears when cloud saves are unsupported.
        if (!PlayGamesBridge.cloudSupported()) return Result.Disabled
        try {
            if (!PlayGamesBridge.cloudSignIn(activity, interactive)) return Result.NotSignedIn

            val local = SaveBackup.readLocal(activity)
            val cloudFile = PlayGamesBridge.cloudRead(activity)
            // A damaged or empty snapshot becomes null, so decide treats it as no cloud save and
            // plans an upload over it.
            val cloud = cloudFile?.let(::readCloud)
            val base = base(activity)

            return when (decide(local?.let(::fingerprint), cloud?.let(::fingerprint), base)) {
                Action.NONE -> {
                    // Recording the agreed fingerprint lets later one-sided changes be told apart
                    // from conflicts; with no local save nothing is stored.
                    local?.let { remember(activity, fingerprint(it)) }
                    Result.InSync
                }
                Action.UPLOAD -> {
                    // UPLOAD is only decided when the local save exists.
                    upload(activity, local!!)
                    Result.Uploaded
                }
                Action.DOWNLOAD -> {
                    // DOWNLOAD is only decided when the cloud save exists.
                    download(activity, cloud!!)
                    Result.Downloaded
                }
                // CONFLICT needs both saves, and cloud came from cloudFile, so none of these are
                // null.
                Action.CONFLICT ->
                    Result.Conflict(
                        local = SaveSummary.of(local!!, SaveBackup.localModified(activity)),
                        cloud = SaveSummary.of(cloud!!, cloudFile!!.modified),
                    )
            }
        } catch (e: GameRunningException) {
            return Result.Busy
        } catch (e: IOException) {
            AppLog.e("Cloud save failed: ${e.message}")
            return Result.Failed(e.message ?: "Cloud save failed.")
        } catch (e: Exception) {
            AppLog.e("Cloud save failed: $e")
            return Result.Failed("Play Games could not be reached.")
        }
    }

    /**
     * Settle a [Result.Conflict]; the losing save is replaced.
     *
     * @param keepLocal true to overwrite the cloud save with this device's save,
     *   false to overwrite local progress with the cloud save.
     */
    fun keep(
        activity: Activity,
        keepLocal: Boolean,
    ): Result =
        try {
            if (keepLocal) {
                // The save is read again here rather than taken from the Conflict, so the current
                // file on disk is uploaded.
                val archive = SaveBackup.readLocal(activity) ?: throw IOException("No save on this device.")
                upload(activity, archive)
                Result.Uploaded
            } else {
                val file = PlayGamesBridge.cloudRead(activity) ?: throw IOException("No cloud save found.")
                val archive = readCloud(file) ?: throw IOException("The cloud save is damaged.")
                download(activity, archive)
                Result.Downloaded
            }
        } catch (e: GameRunningException) {
            Result.Busy
        } catch (e: IOException) {
            AppLog.e("Cloud save failed: ${e.message}")
            Result.Failed(e.message ?: "Cloud save failed.")
        } catch (e: Exception) {
            AppLog.e("Cloud save failed: $e")
            Result.Failed("Play Games could not be reached.")
        }

    /** A corrupt cloud snapshot counts as no cloud save: it must never overwrite a good local one. */
    private fun readCloud(file: CloudFile): SaveArchive? {
        // An empty snapshot means no save yet; it is not logged as damage.
        if (file.data.isEmpty()) return null
        return try {
            decode(file.data)
        } catch (e: IOException) {
            AppLog.e("Cloud save ignored, it is damaged: ${e.message}")
            null
        }
    }

    private fun upload(
        activity: Activity,
        local: SaveArchive,
    ) {
        // The summary uses the upload time as its modification time.
        val summary = SaveSummary.of(local, System.currentTimeMillis())
        val description =
            "${summary.name.ifBlank { "Kingdom" }}: ${summary.points} points, ${summary.loot} loot"
        PlayGamesBridge.cloudWrite(activity, encode(local), description)
        // Remembered only after the write returns, so a failed upload throws before the base
        // moves.
        remember(activity, fingerprint(local))
        AppLog.i("Cloud save uploaded.")
    }

    private fun download(
        activity: Activity,
        cloud: SaveArchive,
    ) {
        SaveBackup.replaceFromCloud(activity, cloud)
        // Remembered only after the local replace succeeds.
        remember(activity, fingerprint(cloud))
        AppLog.i("Cloud save downloaded.")
    }
}
