/*
 * Runs the user's import and export flows: it applies settings changes, opens the system document
 * pickers and reads the save or salt file that was chosen. Each picker is opened through its
 * ActivityResultLauncher. readSaveSelection and readPhoneSalt take the chosen Uri, read it on the
 * IO dispatcher and then update the screen state on the main thread. A shared save-busy flag
 * blocks save picking and reading while another save operation is running. A salt file can only be
 * applied once a phone save has been loaded.
 */
package de.evberen.phantomkingdom

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file is an excerpt: one part of the MainActivity class. It covers the
// settings update, the file pickers and the save and salt import flows.
// Members declared in other parts of the class and used here:
//   private fun setMessage(s: String)
//   private fun setConfirmReplace(source: Source)
//   private fun getSaveBusy(): Boolean
//   private fun setSaveBusy(z: Boolean)
//   private fun getPhoneSave(): ByteArray?
//   private fun setPhoneSave(bs: ByteArray)
//   private fun setPhoneImei(s: String)
//   private fun setPhoneError(s: String?)
//   private fun setExportPhoneDialog(z: Boolean)
//   private fun setImei(s: String)
//   private fun reportSaveError(e: IOException)
class MainActivity : ComponentActivity() {
    private lateinit var store: SettingsStore

    private lateinit var pickZip: ActivityResultLauncher<Array<String>>
    private lateinit var pickFolder: ActivityResultLauncher<Uri?>
    private lateinit var restoreSave: ActivityResultLauncher<Array<String>>
    private lateinit var exportPhone: ActivityResultLauncher<String>
    private lateinit var pickPhoneSalt: ActivityResultLauncher<Array<String>>
    private lateinit var exportSave: ActivityResultLauncher<String>

    // Which of the two ways files are picked; used to re-launch the chosen
    // picker after the replace-confirmation dialog.
    private enum class Source { ZIP, FOLDER }

    internal fun updateSettings(transform: (AppSettings) -> AppSettings) {
        // The snapshot must be taken before update, so that ServerCheck.reset runs only when
        // effectiveHost really changes and not after every settings edit.
        val before = store.settings.value
        store.update(transform)
        if (before.effectiveHost != store.settings.value.effectiveHost) ServerCheck.reset()
    }

    private fun requestImport(source: Source) {
        // Requests are ignored while GameData is busy. When data is already loaded, the
        // confirmation dialog receives the Source so it can open the same picker later.
        if (GameData.busy) return
        if (GameData.info.value != null) setConfirmReplace(source)
        else launchPicker(source)
    }

    private fun launchPicker(source: Source) {
        try {
            when (source) {
                // These three MIME types let the picker offer ZIP files under any of these type
                // labels.
                Source.ZIP -> pickZip.launch(
                    arrayOf("application/zip",
                            "application/x-zip-compressed",
                            "application/octet-stream"))
                Source.FOLDER -> pickFolder.launch(null)
            }
        } catch (e: ActivityNotFoundException) {
            setMessage("No file picker is available on this device.")
        }
    }

    /**
     * A restore accepts any file type because the bytes are classified after reading. An export
     * only suggests a file name.
     */
    private fun openSavePicker(restore: Boolean) {
        if (getSaveBusy()) return
        try {
            if (restore) restoreSave.launch(arrayOf("*/*"))
            else exportSave.launch("phantomkingdom-save.zip")
        } catch (e: ActivityNotFoundException) {
            setMessage("No file picker is available on this device.")
        }
    }

    internal fun choosePhoneExport() {
        try {
            // The dialog is closed before the launch, so it is dismissed even if no picker exists.
            setExportPhoneDialog(false)
            exportPhone.launch("ngage-save.zip")
        } catch (e: ActivityNotFoundException) {
            setMessage("No file picker is available on this device.")
        }
    }

    private fun readSaveSelection(uri: Uri) {
        if (getSaveBusy()) return
        // The flag is set before the coroutine starts, so a second call made straight after this
        // one returns early.
        setSaveBusy(true)
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { readSaveData(this@MainActivity, uri) }
                // A ZIP is restored as a full archive. A phone save is kept for the phone-save
                // flow with its IMEI and error cleared. Any other bytes still go to
                // importSaveArchive. For example, a 10584-byte file that fails isPhoneSave and is
                // not a plain save is still treated as a phone save.
                if (SaveArchive.isZip(bytes)) {
                    withContext(Dispatchers.IO) { importSaveArchive(bytes, this@MainActivity) }
                    setImei(Identity.imei(this@MainActivity))
                    setMessage("Save and N-Gage ID restored.")
                    AppLog.i("Save and N-Gage ID restored.")
                } else if (PhoneSave.isPhoneSave(bytes) || (bytes.size == 10584 && !SaveArchive.isPlainSave(bytes))) {
                    setPhoneSave(bytes)
                    setPhoneImei("")
                    setPhoneError(null)
                } else {
                    withContext(Dispatchers.IO) { importSaveArchive(bytes, this@MainActivity) }
                    setImei(Identity.imei(this@MainActivity))
                    setMessage("Save and N-Gage ID restored.")
                    AppLog.i("Save and N-Gage ID restored.")
                }
            } catch (e: IOException) {
                reportSaveError(e)
            } catch (e: SecurityException) {
                // Access denial is logged and shown with its own message, separately from I/O
                // errors.
                AppLog.e("Save backup access denied: ${e.message}")
                setMessage("Save backup failed: access to the selected file was denied.")
            } finally {
                // finally clears the flag on success, on a caught error and on any other
                // exception.
                setSaveBusy(false)
            }
        }
    }

    internal fun choosePhoneSalt() {
        // Errors are reported through the phone error state, not the general message.
        try { pickPhoneSalt.launch(arrayOf("*/*")) }
        catch (e: ActivityNotFoundException) { setPhoneError("No file picker is available on this device.") }
    }

    private fun readPhoneSalt(uri: Uri) {
        // Without a loaded phone save the chosen salt file is ignored.
        val current = getPhoneSave() ?: return
        if (getSaveBusy()) return
        setSaveBusy(true)
        lifecycleScope.launch {
            try {
                // importPhoneSalt works from the current phone save, and its result replaces that
                // save.
                val ready = withContext(Dispatchers.IO) { importPhoneSalt(current, this@MainActivity, uri) }
                setPhoneSave(ready); setPhoneError(null)
            } catch (e: IOException) {
                // When the exception has no message, a fixed fallback text is shown.
                setPhoneError(e.message ?: "Could not read the salt file.")
                AppLog.e("N-Gage salt import failed: ${e.message}")
            } catch (e: SecurityException) {
                setPhoneError("Access to the selected salt file was denied.")
                AppLog.e("N-Gage salt import access denied: ${e.message}")
            } finally { setSaveBusy(false) }
        }
    }
}
