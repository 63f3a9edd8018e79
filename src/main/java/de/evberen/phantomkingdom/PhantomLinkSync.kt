package de.evberen.phantomkingdom

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * Synchronizes one [SaveArchive] per Arena account with a PhantomLink sync
 * server over HTTPS. Divergence is detected against the fingerprint of the
 * last content that both sides are known to have; on a conflict the user
 * chooses which version wins.
 */
object PhantomLinkSync {

    private const val PREFS = "phantomlink_save"
    private const val LIMIT = 1024 * 1024
    private const val PATH = "/v1/phantom-kingdom/save"
    /** Quoted positive decimal ETag without leading zeros. */
    private val etagPattern = Regex("\"[1-9][0-9]*\"")

    /** Joins the fixed save endpoint to a user-entered origin. Only a bare
     * HTTPS origin is accepted. */
    internal fun endpoint(origin: String): URL {
        val trimmed = origin.trim()
        val uri = try {
            URI(trimmed)
        } catch (e: URISyntaxException) {
            throw IOException("Enter a valid HTTPS sync server origin.")
        }
        if (uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrEmpty() && uri.userInfo == null &&
            uri.query == null && uri.fragment == null &&
            (uri.path.isEmpty() || uri.path == "/") &&
            uri.port != 0 && uri.port <= 65535
        ) {
            // Rebuilding from host and port alone drops any trailing slash and always yields the
            // fixed save path; a port of -1 means no port was given and the HTTPS default is used,
            // while port 0 is rejected above.
            return URI("https", null, uri.host, uri.port, PATH, null, null).toURL()
        }
        throw IOException("Enter an HTTPS origin without a path, user name or query.")
    }

    /** Accepts only quoted positive decimal ETags up to the unsigned 64-bit
     * maximum. */
    internal fun validEtag(tag: String): Boolean {
        if (!etagPattern.matches(tag)) return false
        val digits = tag.substring(1, tag.length - 1)
        // This is the unsigned 64-bit maximum. Equal-length digit strings compare
        // lexicographically in numeric order, so "18446744073709551616" has 20 digits, compares
        // greater and is rejected.
        val maximum = "18446744073709551615"
        return digits.length < maximum.length ||
            digits.length == maximum.length && digits <= maximum
    }

    private fun scope(settings: AppSettings): String {
        // One key per normalized server endpoint and ASCII-lowercased Arena user.
        val user = settings.arenaUser
            .map { if (it in 'A'..'Z') it + 32 else it }.joinToString("")
        val text = "${endpoint(settings.syncServer)}\n$user"
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun connection(settings: AppSettings, method: String): HttpsURLConnection {
        // Basic authentication joins user and password with the first colon, so a colon in the
        // user name would shift part of it into the password.
        if (!settings.hasAccount || settings.arenaUser.contains(':') ||
            settings.arenaUser.contains('\u0000') || settings.arenaPass.contains('\u0000')) {
            throw IOException("Enter an existing Arena account (user names cannot contain a colon).")
        }
        val connection = endpoint(settings.syncServer).openConnection() as HttpsURLConnection
        // A 3xx is not followed, so the Authorization header is not resent to another location; it
        // ends up as an unexpected HTTP status instead.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.requestMethod = method
        // Caching is off so a stale save or ETag is never compared against the base.
        connection.useCaches = false
        val token = "${settings.arenaUser}:${settings.arenaPass}".toByteArray()
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(token, Base64.NO_WRAP))
        connection.setRequestProperty("Cache-Control", "no-store")
        return connection
    }

    /** A server save and its revision (ETag). */
    data class Remote(val archive: SaveArchive, val etag: String)

    /** null = the server has no save for this account (404). */
    private fun read(settings: AppSettings): Remote? {
        val connection = connection(settings, "GET")
        try {
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val etag = connection.getHeaderField("ETag")
                        ?: throw IOException("Server did not return a revision.")
                    if (!validEtag(etag)) throw IOException("Invalid server revision.")
                    // The body is capped at LIMIT (1,048,576 bytes) while reading, whatever length
                    // the server declares.
                    val bytes = connection.inputStream.use { SaveArchive.readLimited(it, LIMIT) }
                    var archive = CloudSync.decode(bytes)
                    // A phone save envelope is decrypted with the IMEI from the
                    // archive's identity, so sync compares the plain save.
                    if (PhoneSave.isPhoneSave(archive.save)) {
                        archive = archive.copy(
                            save = PhoneSave.decrypt(archive.save, SaveArchive.identityImei(archive.identity)))
                    }
                    return Remote(archive, etag)
                }
                HttpURLConnection.HTTP_NOT_FOUND -> return null
                HttpURLConnection.HTTP_UNAUTHORIZED -> throw IOException("Arena account authentication failed.")
                else -> throw IOException("Sync server returned HTTP ${connection.responseCode}.")
            }
        } finally {
            connection.disconnect()
        }
    }

    /** If-None-Match for the very first upload, If-Match for every subsequent
     * one — a changed representation in between is refused as a conflict. */
    private fun write(settings: AppSettings, archive: SaveArchive, ifMatch: String?) {
        val payload = CloudSync.encode(archive)
        // Checked before connecting, so an oversized archive is never partly sent.
        if (payload.size > LIMIT) throw IOException("Save archive is too large.")
        val connection = connection(settings, "PUT")
        try {
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(payload.size)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            // "*" makes the server refuse the PUT with 412 if any save already exists, so a first
            // upload cannot overwrite a save created in the meantime.
            if (ifMatch == null) connection.setRequestProperty("If-None-Match", "*")
            else connection.setRequestProperty("If-Match", ifMatch)
            connection.outputStream.use { it.write(payload) }
            // A create must answer 201 and an update 200; any other success code is treated as
            // unconfirmed.
            val okCode = if (ifMatch == null) HttpURLConnection.HTTP_CREATED
                else HttpURLConnection.HTTP_OK
            if (connection.responseCode != okCode) {
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_PRECON_FAILED -> throw IOException("Server save changed; sync again before choosing.")
                    HttpURLConnection.HTTP_UNAUTHORIZED -> throw IOException("Arena account authentication failed.")
                    // The write may still have landed, so the user is asked
                    // to sync again instead of claiming synchronization.
                    else -> throw IOException("Sync server returned HTTP ${
                        connection.responseCode}; sync again to check the result.")
                }
            }
            // Without a valid new revision the write is not claimed as
            // synchronized.
            val etag = connection.getHeaderField("ETag")
                ?: throw IOException("Server did not return a revision; sync again.")
            if (!validEtag(etag)) throw IOException("Invalid server revision; sync again.")
        } finally {
            connection.disconnect()
        }
    }

    private fun remember(context: Context, settings: AppSettings, fp: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(scope(settings), fp).apply()
    }

    private fun base(context: Context, settings: AppSettings): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(scope(settings), null)

    /** Both sides of a diverged save, as offered to the user. */
    data class Conflict(
        val local: SaveSummary,
        val remote: SaveSummary,
        // fingerprints and revision are internal invariants, not facts the
        // user chooses between
        val localFingerprint: String,
        val remoteFingerprint: String,
        val remoteEtag: String,
    )

    sealed interface Result {
        data object InSync : Result
        data object Uploaded : Result
        data object Downloaded : Result
        data class NeedsChoice(val conflict: Conflict) : Result
        data object Busy : Result
        data class Failed(val message: String) : Result
    }

    /** Compares the local save, the server save and the last synchronized
     * fingerprint, then uploads, downloads or asks the user to choose. */
    fun sync(context: Context, settings: AppSettings): Result = attempt {
        // The lock is held across both network calls, so the local save cannot change between
        // reading it and replacing or remembering it.
        SaveBackup.locked(context) {
            val local = SaveBackup.readLocalLocked(context, requireIdentity = true)
            val remote = read(settings)
            val localFingerprint = local?.let(CloudSync::fingerprint)
            val remoteFingerprint = remote?.archive?.let(CloudSync::fingerprint)
            // The base is null when nothing was synchronized yet for this server and user.
            when (CloudSync.decide(localFingerprint, remoteFingerprint, base(context, settings))) {
                CloudSync.Action.NONE -> {
                    // When neither side has a save, no base is stored.
                    if (localFingerprint != null) remember(context, settings, localFingerprint)
                    Result.InSync
                }
                CloudSync.Action.UPLOAD -> {
                    // With no server save the ETag is null, which selects If-None-Match.
                    write(settings, local!!, remote?.etag)
                    // The base is only advanced after the server confirmed the write; a failed
                    // write leaves the old base for the next comparison.
                    remember(context, settings, localFingerprint!!)
                    Result.Uploaded
                }
                CloudSync.Action.DOWNLOAD -> {
                    SaveBackup.replaceFromCloudLocked(context, remote!!.archive, "save-before-phantomlink.zip")
                    remember(context, settings, remoteFingerprint!!)
                    Result.Downloaded
                }
                CloudSync.Action.CONFLICT -> Result.NeedsChoice(
                    Conflict(
                        local = SaveSummary.of(local!!, SaveBackup.localModified(context)),
                        remote = SaveSummary.of(remote!!.archive, 0L),
                        localFingerprint = localFingerprint!!,
                        remoteFingerprint = remoteFingerprint!!,
                        remoteEtag = remote.etag,
                    ),
                )
            }
        }
    }

    /**
     * Applies the user's explicit conflict choice — and only that choice.
     *
     * The choice was made from a snapshot taken at [sync]; the cloud and the
     * local save can both move before the dialog answer lands. Both sides are
     * therefore re-read and checked against the chosen conflict before
     * anything is overwritten: a changed local save or a changed remote
     * representation aborts with "sync again".
     */
    fun keep(context: Context, settings: AppSettings, conflict: Conflict, local: Boolean): Result = attempt {
        SaveBackup.locked(context) {
            // Both sides must still match what the user chose from.
            val archive = SaveBackup.readLocalLocked(context, requireIdentity = true)
                ?: throw IOException("The local save changed; sync again.")
            if (CloudSync.fingerprint(archive) != conflict.localFingerprint) {
                throw IOException("The local save changed; sync again.")
            }
            val remote = read(settings)
                ?: throw IOException("The server save changed; sync again.")
            // Both the revision and the content must match; matching content under a new ETag
            // still aborts.
            if (remote.etag != conflict.remoteEtag ||
                CloudSync.fingerprint(remote.archive) != conflict.remoteFingerprint) {
                throw IOException("The server save changed; sync again.")
            }
            if (local) {
                // If-Match on the re-read ETag makes the server refuse the upload if its save
                // moved after this check.
                write(settings, archive, remote.etag)
                remember(context, settings, conflict.localFingerprint)
                Result.Uploaded
            } else {
                SaveBackup.replaceFromCloudLocked(context, remote.archive, "save-before-phantomlink.zip")
                remember(context, settings, CloudSync.fingerprint(remote.archive))
                Result.Downloaded
            }
        }
    }

    /**
     * Only IOException and GameRunningException become results; any other exception reaches the
     * caller.
     */
    private inline fun attempt(action: () -> Result): Result = try {
        action()
    } catch (e: GameRunningException) {
        Result.Busy
    } catch (error: IOException) {
        AppLog.e("PhantomLink save sync failed: ${error.message}")
        // An IOException without a message gets a generic text.
        Result.Failed(error.message ?: "Could not reach the sync server.")
    }
}
