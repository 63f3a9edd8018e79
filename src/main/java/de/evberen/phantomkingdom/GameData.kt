/*
 * Imports game data from a ZIP archive or a document-tree folder into app-private storage, and
 * reports import progress and the installed data through state flows. Each import runs as one
 * coroutine: start fills a staging directory through extractZip or copyTree while Progress counts
 * files and bytes, then finds the directory holding MARKER, checks the required files and renames
 * staging into place with install before recording the result in shared preferences. init
 * schedules deletion of leftover staging and old directories, and refresh and start wait for that
 * job before touching files. When no completed import is recorded or its files are incomplete,
 * refresh falls back to a directory under external app storage.
 */
package de.evberen.phantomkingdom

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object GameData {

    /**
     * 4 GiB, 4,294,967,296 bytes; the 4L makes the product a Long so it cannot overflow Int.
     */
    private const val MAX_BYTES = 4L * 1024 * 1024 * 1024
    private const val MAX_FILES = 50_000
    private const val MAX_DEPTH = 32
    private const val MARKER = "6rah.app"
    /**
     * Levels below staging that findDataRoot inspects; with 8 it checks depths 0 through 8, nine
     * passes in all.
     */
    private const val MARKER_DEPTH = 8

    /** Files that must be present in the game directory. */
    private val REQUIRED = listOf(
        MARKER,
        "pokekin.mbm",
        "pokeport.mbm",
        "mestext.dat",
        "itemdata.dat",
        "mapinfo.dat",
        "partydata.dat",
        "unitcol.dat",
        "english/mestext.dat",
    )

    /**
     * SupervisorJob keeps one failed or cancelled child from cancelling the scope, so later
     * imports can still launch; IO suits the blocking file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The current import; start, cancel and busy all go through it.
     */
    private var job: Job? = null
    private var cleanup: Job? = null

    private val importState = MutableStateFlow<ImportState>(ImportState.Idle)
    val state: StateFlow<ImportState> = importState.asStateFlow()

    private val infoState = MutableStateFlow<GameInfo?>(null)
    val info: StateFlow<GameInfo?> = infoState.asStateFlow()

    /**
     * True only while an import coroutine is active; refresh, remove and start return early on it.
     */
    val busy: Boolean get() = job?.isActive == true

    fun dataDir(context: Context) = File(context.filesDir, "game")
    private fun stagingDir(context: Context) = File(context.filesDir, "game.import")
    private fun oldDir(context: Context) = File(context.filesDir, "game.old")
    private fun usbDir(context: Context) = context.getExternalFilesDir(null)?.let { File(it, "6rah") }
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("game", Context.MODE_PRIVATE)

    fun init(context: Context) {
        val app = context.applicationContext
        // The object lives for the whole process, so the leftover deletion is launched at most
        // once even if init is called again.
        if (cleanup == null) {
            cleanup = scope.launch {
                // remove leftovers of an earlier import
                stagingDir(app).deleteRecursively()
                oldDir(app).deleteRecursively()
            }
        }
        refresh(context)
    }

    /** Reloads [info] from the imported game data, or else from files copied over USB. */
    fun refresh(context: Context) {
        if (busy) return
        val app = context.applicationContext
        scope.launch {
            cleanup?.join()
            // start may have launched an import after the first check, and reading info now could
            // race with its install.
            if (busy) return@launch // an import started meanwhile
            // A recorded import wins; USB files are only used when it is absent or incomplete.
            infoState.value = readImport(app) ?: readUsb(app)
        }
    }

    private fun readImport(context: Context): GameInfo? {
        val p = prefs(context)
        val dir = File(dataDir(context), p.getString("root", "") ?: "")
        // The files key is written only after install succeeds, so its presence marks a completed
        // import.
        if (!p.contains("files") || missingFiles(dir).isNotEmpty()) return null
        return GameInfo(
            files = p.getInt("files", 0),
            bytes = p.getLong("bytes", 0),
            source = p.getString("source", "") ?: "",
            importedAt = p.getLong("time", 0),
            dataDir = dir.absolutePath,
        )
    }

    private fun readUsb(context: Context): GameInfo? {
        val base = usbDir(context)?.takeIf { it.isDirectory && missingFiles(it).isEmpty() } ?: return null
        // Counts every file under the directory, not only the required ones.
        val stats = base.walkTopDown().filter { it.isFile }.toList()
        return GameInfo(
            files = stats.size,
            bytes = stats.sumOf { it.length() },
            source = "Copied over USB",
            importedAt = stats.maxOfOrNull { it.lastModified() } ?: 0,
            dataDir = null,
        )
    }

    /** Required game files that are missing from [dir]. */
    private fun missingFiles(dir: File): List<String> {
        if (!dir.isDirectory) return REQUIRED
        // Walks each path segment with a case-insensitive name match, so english/mestext.dat also
        // matches English/MESTEXT.DAT; a null at any step marks the file missing.
        return REQUIRED.filter { rel ->
            rel.split('/').fold(dir as File?) { cur, name ->
                cur?.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) }
            } == null
        }
    }

    /**
     * Breadth-first search, at most [MARKER_DEPTH] levels below [top],
     * for the directory that holds [MARKER].
     */
    private fun findDataRoot(top: File): File? {
        var level = listOf(top)
        repeat(MARKER_DEPTH + 1) {
            for (dir in level) {
                if (dir.listFiles()?.any { it.isFile && it.name.equals(MARKER, ignoreCase = true) } == true) {
                    return dir
                }
            }
            // Sorting by path makes the choice deterministic when several directories at the same
            // depth hold the marker.
            level = level.flatMap { it.listFiles()?.filter(File::isDirectory).orEmpty() }
                .sortedBy { it.path }
            // No subdirectories remain, so deeper passes would find nothing.
            if (level.isEmpty()) return null
        }
        return null
    }

    fun importZip(context: Context, uri: Uri) {
        val name = displayName(context, uri) ?: "ZIP archive"
        start(context, name) { staging, progress ->
            try {
                // UTF-8 is tried first; the fallback reopens the URI because extractZip opens a
                // fresh stream on every call.
                extractZip(context, uri, staging, Charsets.UTF_8, progress)
            } catch (e: IllegalArgumentException) {
                // java.util.zip throws this for entry names it cannot decode as UTF-8
                AppLog.d("Entry names are not UTF-8, retrying as code page 437")
                // Partial output and counters from the failed pass are cleared so the retry is not
                // counted twice against the limits.
                staging.deleteRecursively()
                staging.mkdirs()
                progress.reset()
                extractZip(context, uri, staging, Charset.forName("IBM437"), progress)
            }
        }
    }

    fun importFolder(context: Context, treeUri: Uri) {
        // Starts at the tree's root document with depth 0.
        start(context, folderName(treeUri)) { staging, progress ->
            copyTree(context, treeUri, DocumentsContract.getTreeDocumentId(treeUri), staging, 0, progress)
        }
    }

    fun cancel() {
        // Cancellation takes effect at the next ensureActive in the copy loops; start then sets
        // Idle and deletes staging.
        job?.cancel()
    }

    /** Resets a finished or failed result to idle. */
    fun dismissResult() {
        // A running import keeps its progress state.
        if (importState.value !is ImportState.Running) importState.value = ImportState.Idle
    }

    fun remove(context: Context) {
        if (busy) return
        val app = context.applicationContext
        scope.launch {
            // Only the imported copy and its preferences go; USB data is left alone and shown next
            // if it is complete.
            dataDir(app).deleteRecursively()
            prefs(app).edit().clear().apply()
            importState.value = ImportState.Idle
            AppLog.i("Imported game data removed")
            infoState.value = readUsb(app)
        }
    }

    private fun start(context: Context, source: String, work: suspend (File, Progress) -> Unit) {
        if (busy) return // only one import at a time
        val app = context.applicationContext
        job = scope.launch {
            // Without this wait, init's cleanup could delete the new staging directory partway
            // through the import.
            cleanup?.join()
            val staging = stagingDir(app)
            val progress = Progress(source)
            progress.publish()
            AppLog.i("Importing game data from $source")
            try {
                // deleteRecursively clears a leftover staging directory first so mkdirs creates it
                // afresh; mkdirs returns false if the directory already exists.
                staging.deleteRecursively()
                if (!staging.mkdirs()) throw IOException("Could not create ${staging.name}")

                work(staging, progress)
                // Stops an import that was cancelled just as work returned from being installed.
                coroutineContext.ensureActive()

                // Zero-length files still count, since addFile runs per entry before any bytes are
                // read.
                if (progress.files == 0) throw ImportException("No files found in $source.")
                val root = findDataRoot(staging)
                    ?: throw ImportException(
                        "6rah.app was not found in $source. Select the \\System\\Apps\\6RAH folder " +
                            "of your Pocket Kingdom game card, the whole card, or a ZIP archive of either."
                    )
                val missing = missingFiles(root)
                if (missing.isNotEmpty()) {
                    throw ImportException("Some game files are missing in $source: ${missing.joinToString(", ")}")
                }

                // Taken before install because staging no longer exists after the rename; a root
                // at staging/System/Apps/6RAH is stored as System/Apps/6RAH and rebuilt under
                // dataDir.
                val rel = root.relativeTo(staging).path
                install(app, staging) // staging becomes filesDir/game
                val result = GameInfo(progress.files, progress.bytes, source, System.currentTimeMillis(),
                    File(dataDir(app), rel).absolutePath)
                // Written after install so the files key never points at data that is not in
                // place.
                prefs(app).edit()
                    .putInt("files", result.files)
                    .putLong("bytes", result.bytes)
                    .putString("source", result.source)
                    .putLong("time", result.importedAt)
                    .putString("root", rel)
                    .apply()
                infoState.value = result
                importState.value = ImportState.Done(result)
                AppLog.i("Imported ${result.files} files (${result.bytes} bytes) from $source")
            } catch (e: CancellationException) {
                importState.value = ImportState.Idle
                AppLog.w("Import cancelled; the previous game data is unchanged")
                // Rethrown so the coroutine finishes as cancelled rather than completing normally.
                throw e
            } catch (e: ImportException) {
                importState.value = ImportState.Failed(e.message ?: "Import failed")
                AppLog.e("Import failed: ${e.message}")
            } catch (e: ZipException) {
                importState.value = ImportState.Failed("$source is not a valid ZIP archive.")
                AppLog.e("Import failed: ${e.message}")
            } catch (e: Exception) {
                val msg = e.message ?: e.javaClass.simpleName
                importState.value = ImportState.Failed("Import failed: $msg")
                AppLog.e("Import failed: $e")
            } finally {
                // Runs on every outcome; after a successful install staging has been renamed away,
                // so this deletes nothing.
                staging.deleteRecursively()
            }
        }
    }

    /** Swaps [staging] in as the game directory; the previous data is gone afterwards. */
    private fun install(context: Context, staging: File) {
        val live = dataDir(context)
        val old = oldDir(context)
        // Clears a game.old left by an earlier run so the rename below can succeed.
        old.deleteRecursively()
        if (live.exists() && !live.renameTo(old)) throw IOException("Could not replace the old game data")
        if (!staging.renameTo(live)) {
            // Puts the previous data back when staging could not be moved into place.
            old.renameTo(live) // roll back
            throw IOException("Could not move the game data into place")
        }
        old.deleteRecursively()
    }

    private suspend fun extractZip(context: Context, uri: Uri, staging: File, charset: Charset, p: Progress) {
        // The trailing separator stops a sibling such as game.importx from passing the prefix
        // test.
        val root = staging.canonicalPath + File.separator
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw ImportException("Could not open the archive.")
        ZipInputStream(stream.buffered(8192), charset).use { zip ->
            var seen = false
            while (true) {
                coroutineContext.ensureActive()
                val entry = zip.nextEntry ?: break
                seen = true
                // Skipped entries produce no file and do not count towards the limits.
                val rel = cleanPath(entry.name) ?: continue
                val target = File(staging, rel)
                // canonicalPath resolves symbolic links, so a target reaching outside staging
                // through one is rejected.
                if (!target.canonicalPath.startsWith(root)) {
                    throw ImportException("The archive contains an unsafe path: ${entry.name}")
                }
                if (entry.isDirectory) {
                    // Directory entries create folders but do not count as files.
                    target.mkdirs()
                    continue
                }
                p.addFile()
                // Archives may omit directory entries, so parents are created per file.
                target.parentFile?.mkdirs()
                copy(zip, target, p)
            }
            // ZipInputStream yields no entry instead of throwing when the stream is not a ZIP, so
            // an empty walk is reported here.
            if (!seen) throw ImportException("The archive is empty or not a ZIP file.")
        }
    }

    private suspend fun copyTree(
        context: Context, tree: Uri, docId: String, dest: File, depth: Int, p: Progress,
    ) {
        // Depth 0 is the chosen folder, so nesting deeper than 32 levels below it fails.
        if (depth > MAX_DEPTH) throw ImportException("The folder is nested too deeply.")
        val resolver = context.contentResolver
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // collect all children and close the cursor before copying
        val children = mutableListOf<Triple<String, String, Boolean>>()
        // The cursor is closed before recursing, so at most one query cursor is open at a time; a
        // null cursor means the folder could not be listed.
        resolver.query(childrenUri, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Indices follow the order of columns; rows without an ID or name are skipped.
                val childId = cursor.getString(0) ?: continue
                val childName = cursor.getString(1) ?: continue
                // Only the directory MIME type counts as a folder; every other type is copied as a
                // file.
                val isDir = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                children += Triple(childId, childName, isDir)
            }
        } ?: throw ImportException("Could not read the folder.")

        for ((childId, childName, isDir) in children) {
            coroutineContext.ensureActive()
            // Unusable names are skipped silently, along with any subtree below them.
            val name = cleanName(childName) ?: continue
            val target = File(dest, name)
            if (!isDir) {
                p.addFile()
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, childId)
                // A null stream is treated as a read failure for this child.
                resolver.openInputStream(uri)?.use { copy(it, target, p) }
                    ?: throw ImportException("Could not read $childName")
            } else {
                target.mkdirs()
                copyTree(context, tree, childId, target, depth + 1, p)
            }
        }
    }

    private suspend fun copy(input: InputStream, out: File, p: Progress) {
        out.outputStream().use { output ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val n = input.read(buf)
                if (n < 0) break
                p.addBytes(n)
                output.write(buf, 0, n)
            }
        }
    }

    /** Normalised entry path, or null for entries that are skipped (OS cruft). */
    private fun cleanPath(raw: String): String? {
        // Backslashes count as separators and empty or dot segments drop out, so a\.\b//c becomes
        // a, b, c.
        val parts = raw.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty()) return null
        // Any parent reference fails the whole import rather than skipping the entry.
        if (parts.any { it == ".." }) throw ImportException("The archive contains an unsafe path: $raw")
        // macOS ZIPs carry __MACOSX/._* metadata that is not part of the game
        if (parts.first() == "__MACOSX" || parts.last() == ".DS_Store") return null
        return parts.joinToString(File.separator)
    }

    private fun cleanName(raw: String): String? {
        if (raw == "." || raw == ".." || raw == ".DS_Store" || raw.isEmpty()) return null
        // Keeps the name one path component, so a/b becomes a_b.
        return raw.replace('/', '_').replace('\u0000', '_')
    }

    /**
     * Any failure of the query yields null, and importZip then shows ZIP archive.
     */
    private fun displayName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    private fun folderName(treeUri: Uri): String {
        val docId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull() ?: return "folder"
        // A document ID such as vol:Games/6RAH gives 6RAH; vol: has nothing after the colon and
        // gives vol; an empty result gives folder.
        return docId.substringAfterLast(':').substringAfterLast('/').ifEmpty { docId.substringBefore(':') }
            .ifEmpty { "folder" }
    }

    /** Mutable progress snapshot shared between the worker and the state flow. */
    private class Progress(val source: String) {
        var files = 0
        var bytes = 0L
        /**
         * Starts at 0, so the first addBytes publishes; afterwards at most one publish per 150 ms.
         */
        private var lastReport = 0L

        /**
         * lastReport is kept, so the throttle carries on across the retry.
         */
        fun reset() {
            files = 0
            bytes = 0
        }

        fun addFile() {
            // Throws on the 50,001st file, before it is written.
            files++
            if (files > MAX_FILES) throw ImportException("More than $MAX_FILES files. Is this the right archive?")
        }

        fun addBytes(n: Int) {
            bytes += n
            if (bytes > MAX_BYTES) throw ImportException("The game data is larger than 4 GB. Is this the right archive?")
            val now = System.currentTimeMillis()
            if (now - lastReport > 150) {
                lastReport = now
                publish()
            }
        }

        fun publish() {
            // Running gets copies of the counters, so collectors see a fixed snapshot.
            importState.value = ImportState.Running(source, files, bytes)
        }
    }
}
