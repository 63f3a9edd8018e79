/*
 * Drives phone-save import, save backup, cloud sync and game launch from the activity, with every
 * blocking save or cloud step serialized through the shared saveBusy flag. Each operation checks
 * and sets that flag on the main thread, does its IO on Dispatchers.IO inside lifecycleScope, and
 * clears the flag in finally before it reports through message, phoneError or cloud status. play
 * chains pending-restore recovery, or a cloud sync, then phantomSync, then launchGame, passing
 * each later step as a continuation.
 */
package de.evberen.phantomkingdom

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

class MainActivity : ComponentActivity() {
    private lateinit var store: SettingsStore
    /**
     * Continuation run at most once by resolveCloud or continueAfterCloud, which both null it.
     */
    private var afterCloud: (() -> Unit)? = null

    /** Imports the save and ID taken from an N-Gage phone, under the shared busy lock. */
    internal fun importPhoneSave() {
        // Captured into locals before launching, so the coroutine imports these values even if the
        // fields change meanwhile.
        val contributedSave = phoneSave ?: return
        val contributedImei = phoneImei
        if (saveBusy) return
        saveBusy = true
        lifecycleScope.launch {
            try {
                // Blocking file IO, so keep it off the main thread.
                withContext(Dispatchers.IO) {
                    SaveBackup.importPhone(this@MainActivity, contributedSave, contributedImei)
                }
                // Phone fields are cleared only on success, so a failed import leaves them in
                // place for a retry.
                phoneSave = null
                phoneImei = ""
                phoneError = null
                imei = Identity.imei(this@MainActivity)
                message = "N-Gage save and ID imported."
                AppLog.i("N-Gage save and ID imported.")
            } catch (error: IOException) {
                AppLog.e("N-Gage save import failed: ${error.message}")
                // While SaveBackup.hasPending still reports an unfinished restore, the user is
                // warned not to uninstall; otherwise the error text, or a fallback when it is
                // null, is shown.
                phoneError =
                    if (SaveBackup.hasPending(this@MainActivity)) {
                        "Restore incomplete: ${error.message}. Close the game and retry before uninstalling."
                    } else {
                        error.message ?: "Could not import save."
                    }
            } finally {
                saveBusy = false
            }
        }
    }

    /**
     * Same pending-restore check as importPhoneSave, but the result goes to message rather than
     * phoneError.
     */
    private fun reportSaveError(error: IOException) {
        AppLog.e("Save backup failed: ${error.message}")
        message =
            if (SaveBackup.hasPending(this)) {
                "Restore incomplete: ${error.message}. Close the game and retry before uninstalling."
            } else {
                "Save backup failed: ${error.message}"
            }
    }

    /** Runs a blocking save operation off the main thread under the shared busy lock. */
    private fun manageSave(success: String, action: () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (saveBusy) return
        saveBusy = true
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    action()
                }
                // imei is re-read after each successful action so the shown ID matches what is now
                // stored.
                imei = Identity.imei(this@MainActivity)
                message = success
                AppLog.i(success)
            } catch (error: IOException) {
                reportSaveError(error)
            } catch (error: SecurityException) {
                AppLog.e("Save backup access denied: ${error.message}")
                message = "Save backup failed: access to the selected file was denied."
            } finally {
                saveBusy = false
            }
        }
    }

    private fun play(settings: AppSettings) {
        // A save operation is still running, so launching now would race it.
        if (saveBusy) {
            message = "Wait for save backup to finish."
            return
        }
        // An interrupted restore is recovered instead of launching, and the user must start the
        // game again.
        if (SaveBackup.hasPending(this)) {
            manageSave("Interrupted save restore completed. Start the game again.") {
                SaveBackup.recover(applicationContext)
            }
            return
        }
        // Sync the cloud save, then the phantom save, before launching.
        cloudSync(interactive = false) {
            phantomSync(interactive = false) {
                // Settings are read again after both syncs, so a change made while syncing is
                // used.
                launchGame(store.settings.value)
            }
        }
    }

    private fun launchGame(settings: AppSettings) {
        when (val result = GameLauncher.launch(this, settings)) {
            GameLauncher.Result.Started -> {}
            GameLauncher.Result.NoData -> message = "Import the game data first."
            is GameLauncher.Result.Failed -> message = result.message
        }
    }

    /** Turns cloud save on and syncs, or turns it off and forgets the cloud sync state. */
    internal fun setCloudSave(on: Boolean) {
        updateSettings { it.copy(cloudSave = on) }
        if (on) cloudSync(interactive = true) else {
            CloudSync.forget(applicationContext)
            cloudStatus = null
        }
    }

    /**
     * Syncs against the Play Games cloud library when cloud save is on and supported. When [then] is given it runs
     * after the sync, or right away when cloud save is off or unsupported; a busy save drops it.
     */
    private fun cloudSync(interactive: Boolean, retryBusy: Boolean = false, then: (() -> Unit)? = null) {
        if (store.settings.value.cloudSave && PlayGamesBridge.cloudSupported()) {
            if (!saveBusy) {
                saveBusy = true
                lifecycleScope.launch {
                    val result =
                        try {
                            withContext(Dispatchers.IO) { CloudSync.sync(this@MainActivity, interactive) }
                        } finally {
                            saveBusy = false
                        }
                    onCloudResult(result, interactive, then, retryBusy)
                }
                return
            }
            // When busy, the continuation is dropped, and only a caller that supplied one is told
            // to wait.
            if (then != null) {
                message = "Wait for the cloud save to finish."
            }
        } else {
            then?.invoke()
        }
    }

    /** Settles a cloud conflict by keeping the local or the cloud save, then runs the pending continuation. */
    private fun resolveCloud(keepLocal: Boolean) {
        // The conflict is cleared even when the busy check returns early, and afterCloud then
        // stays set.
        cloudConflict = null
        if (saveBusy) return
        saveBusy = true
        lifecycleScope.launch {
            val result =
                try {
                    withContext(Dispatchers.IO) { CloudSync.resolve(this@MainActivity, keepLocal) }
                } finally {
                    saveBusy = false
                }
            onCloudResult(result, true, afterCloud)
            // Nulled once onCloudResult has taken it.
            afterCloud = null
        }
    }

    private fun continueAfterCloud() {
        // Copied and nulled before invoking, so a continuation that sets a new afterCloud keeps
        // it.
        val afterCloud = this.afterCloud
        this.afterCloud = null
        afterCloud?.invoke()
    }
}
