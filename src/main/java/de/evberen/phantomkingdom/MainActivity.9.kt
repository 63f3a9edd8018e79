/*
 * Runs two save-sync flows from the activity: a cloud save and a PhantomLink save. Each one turns
 * a sync result into a status string, and into a user message when the user is present. A
 * follow-up action `then` is held while a conflict dialog waits for the user's choice. A Busy
 * result is retried once after three seconds. The `saveBusy` flag keeps PhantomLink syncs from
 * overlapping. Small helpers format sync times and save summaries, share the app log and read the
 * version name.
 */
package de.evberen.phantomkingdom

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var store: SettingsStore

    /**
     * Continuation parked when a cloud conflict dialog opens, so the flow can resume once the user
     * chooses.
     */
    private var afterCloud: (() -> Unit)? = null
    /**
     * Set once the single three-second Busy retry has been scheduled; later Busy results fall
     * through and run `then`.
     */
    private var busyRetried = false
    private var afterPhantom: (() -> Unit)? = null
    private var phantomBusyRetried = false
    /**
     * Maps a cloud result to status and message, then runs `then` at the end. It skips `then` only
     * when it schedules a retry or holds a conflict.
     */
    private fun onCloudResult(result: CloudSync.Result, interactive: Boolean, then: (() -> Unit)?, retryBusy: Boolean) {
        when (result) {
            is CloudSync.Result.Downloaded -> { setImei(Identity.imei(this)); message = "Cloud save restored."; setCloudStatus(null) }
            is CloudSync.Result.Uploaded, CloudSync.Result.InSync -> setCloudStatus(null)
            is CloudSync.Result.NotSignedIn -> {
                setCloudStatus("Not signed in to Play Games.")
                if (interactive) message = "Sign in to Play Games to use cloud save."
            }
            is CloudSync.Result.Busy -> {
                setCloudStatus("Waiting: the game is still running.")
                // Retries only when the caller asked for it or nothing is waiting. For example,
                // with retryBusy true, the first Busy schedules cloudSync 3000 ms later and
                // returns without running `then`; a second Busy runs `then` at once.
                if (retryBusy || then == null) {
                    // Retry once after a short grace, in case the game has finished writing by then.
                    if (!busyRetried) {
                        busyRetried = true
                        lifecycleScope.launch { delay(3000); cloudSync(interactive = false, retryBusy = retryBusy, then = then) }
                        return
                    }
                    // Already retried: fall through so `then` runs and the user continues.
                }
            }
            is CloudSync.Result.Failed -> {
                setCloudStatus("Last attempt failed: ${result.message}")
                // A message is shown only when the user started the sync or an action is waiting
                // on it.
                if (interactive || then != null) message = "Cloud save: ${result.message}"
            }
            is CloudSync.Result.Conflict -> {
                setCloudConflict(result)
                afterCloud = then
                return // modal is up; the user's choice drives what's next
            }
            CloudSync.Result.Disabled -> {}
        }
        then?.invoke()
    }

    /** Settings → PhantomLink save switch. Turning it on shows a hint; turning it off clears the status. */
    internal fun setPhantomLinkSave(on: Boolean) {
        updateSettings { it.copy(phantomLinkSave = on) }
        phantomStatus = if (on) "Enter your server's HTTPS sync origin, then tap Sync now." else null
    }

    private fun phantomSync(interactive: Boolean, retryBusy: Boolean = false, then: (() -> Unit)? = null) {
        val s = store.settings.value
        // With the switch off, nothing syncs and `then` runs at once.
        if (!s.phantomLinkSave) return then?.invoke() ?: Unit
        // A conflict modal is up or another sync is already running: don't stack a
        // second one. Callers without `then` just return; callers with one ask the
        // user to wait for the running sync first.
        if (saveBusy || phantomConflict != null) { if (then != null) message = "Wait for save sync to finish."; return }
        // Set on the main thread before launching, so a second call sees it right away. The
        // finally block clears it even if the sync throws, though a throw also skips
        // onPhantomResult.
        saveBusy = true
        lifecycleScope.launch {
            val r = try {
                // Syncs against the snapshot `s` taken before launch, so any conflict is tied to
                // exactly those settings.
                withContext(Dispatchers.IO) { syncPhantom(s) }
            } finally {
                saveBusy = false
            }
            // Retries at most once and only when the caller asked. The retry runs
            // non-interactively after 3000 ms and carries `then` along.
            if (r == PhantomLinkSync.Result.Busy && retryBusy && !phantomBusyRetried) {
                phantomBusyRetried = true
                phantomStatus = "Waiting: the game is still running."
                delay(3000)
                phantomSync(interactive = false, retryBusy = true, then = then)
                return@launch
            }
            onPhantomResult(r, s, interactive, then)
        }
    }

    /**
     * Settings the held PhantomLink conflict was synced with; kept until the user
     * chooses which side wins.
     */
    private var phantomConflictSettings: AppSettings? = null

    /**
     * Clears all held conflict state before the settings check, so a stale conflict is dropped
     * whichever branch runs.
     */
    private fun resolvePhantom(local: Boolean) {
        val conflict = phantomConflict ?: return
        val s = phantomConflictSettings ?: return
        phantomConflict = null
        phantomConflictSettings = null
        val then = afterPhantom
        afterPhantom = null
        // The conflict belongs to the settings it was synced with; if they changed
        // since, don't resolve it and ask for a fresh sync instead.
        if (store.settings.value != s) {
            phantomStatus = "Settings changed; sync again."
            message = phantomStatus
            return
        }
        saveBusy = true
        lifecycleScope.launch {
            val r = try {
                withContext(Dispatchers.IO) { resolvePhantomConflict(s, conflict, local) }
            } finally {
                saveBusy = false
            }
            // Always interactive here, because the user's own choice triggered this request.
            onPhantomResult(r, s, interactive = true, then = then)
        }
    }

    /** User closed the conflict dialog without choosing: drop the flow, show status. */
    internal fun cancelPhantomConflict() {
        phantomConflict = null
        phantomConflictSettings = null
        afterPhantom = null
        phantomStatus = "Save conflict not resolved."
    }

    /**
     * Only NeedsChoice defers `then`; every other result updates the status and then runs `then`.
     */
    private fun onPhantomResult(
        result: PhantomLinkSync.Result,
        sentFor: AppSettings,
        interactive: Boolean,
        then: (() -> Unit)?,
    ) {
        when (result) {
            is PhantomLinkSync.Result.NeedsChoice -> {
                phantomConflict = result.conflict
                phantomConflictSettings = sentFor
                afterPhantom = then
                return // modal is up; the user's choice drives what's next
            }
            is PhantomLinkSync.Result.Downloaded -> {
                setImei(Identity.imei(this))
                phantomStatus = "Save restored from PhantomLink."
            }
            is PhantomLinkSync.Result.Uploaded -> phantomStatus = "Save uploaded to PhantomLink."
            is PhantomLinkSync.Result.InSync -> phantomStatus = "Save is in sync."
            is PhantomLinkSync.Result.Busy -> phantomStatus = "Waiting: the game is still running."
            is PhantomLinkSync.Result.Failed -> phantomStatus = "Sync failed: ${result.message}"
        }
        // Only Failed or Busy results become a message, and only when a user or a waiting action
        // can see it.
        if ((interactive || then != null) && (result is PhantomLinkSync.Result.Failed || result is PhantomLinkSync.Result.Busy)) {
            message = phantomStatus
        }
        then?.invoke()
    }


    private fun lastSyncText(): String {
        val last = CloudSync.lastSync(this)
        // A stored value of 0 means no sync has been recorded.
        return if (last == 0L) "Not synced yet." else "Last synced ${formatTime(last)}."
    }

    private fun describe(s: SaveSummary): String {
        // A blank save name is shown as "Kingdom".
        val name = s.name.ifBlank { "Kingdom" }
        val points = s.points
        val loot = s.loot
        val saved = formatTime(s.modified)
        return "$name, $points points, $loot loot, saved $saved"
    }

    /**
     * Formats epoch milliseconds as a medium date and short time in the device's default locale.
     */
    private fun formatTime(ms: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

    /**
     * Sends the whole in-memory log as plain text through a system chooser, so the user picks the
     * target app.
     */
    internal fun shareLog() {
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "PhantomKingdom log")
            putExtra(Intent.EXTRA_TEXT, AppLog.text())
        }
        startActivity(Intent.createChooser(share, "Share log"))
    }

    /**
     * Any failure, or a null versionName, yields an empty string instead of throwing.
     */
    private fun versionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (_: Throwable) {
        null
    }.orEmpty()

    private enum class Source { ZIP, FOLDER }
}
