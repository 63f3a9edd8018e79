/*
 * Compose pieces of the activity's save-management UI: a restore confirmation, instructions for
 * exporting a save to a phone, and entry of a phone save's IMEI for import. They share state
 * fields on the activity (confirmRestore, exportPhoneDialog, phoneSave, phoneImei, phoneError,
 * saveBusy), and composables reading those fields redraw when click handlers change them. saveBusy
 * gates every clearing or reselecting action, so phone-save state stays put while it is true.
 */
package de.evberen.phantomkingdom

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

class MainActivity : ComponentActivity() {
    /**
     * Confirms the restore: closes the confirmation dialog and opens the save
     * picker in restore mode.
     */
    @Composable
    private fun ConfirmRestoreButton() {
        TextButton(onClick = {
            confirmRestore = false
            openSavePicker(true)
        }) { ConfirmRestoreLabel() }
    }

    @Composable
    private fun CancelRestoreButton() {
        TextButton(onClick = { confirmRestore = false }) { CancelRestoreLabel() }
    }

    private fun dismissExportPhoneDialog() {
        exportPhoneDialog = false
    }

    @Composable
    private fun ZipInstructions() {
        // imei is read once into a local, so the null check and the text use the same value; null
        // shows "not available".
        val id = imei
        Text(
            "The ZIP contains save.dat and 101fd3dd.ini. Copy them to the " +
                "phone's System/Apps/6RAH and System/Shareddata folders " +
                "respectively. The phone's IMEI must match the app's N-Gage ID. " +
                "Close the game first. Current ID: ${id ?: "not available"}.",
        )
    }

    @Composable
    private fun PhoneSaveStepButton() {
        // Passes exportPhoneSave by reference, so the click runs it with no dialog state change
        // here.
        TextButton(onClick = ::exportPhoneSave) { PhoneSaveStepLabel() }
    }

    @Composable
    private fun CloseExportButton() {
        TextButton(onClick = { exportPhoneDialog = false }) { CloseExportLabel() }
    }

    /**
     * Does nothing while saveBusy is true, like clearPhoneEntryIfIdle, which also empties the
     * typed IMEI.
     */
    private fun clearPhoneSaveIfIdle() {
        if (!saveBusy) {
            phoneSave = null
            phoneError = null
        }
    }

    /**
     * Explains that the original save needs its matching ini file, followed by
     * the current error message, if any.
     */
    @Composable
    private fun OriginalSaveNote() {
        // orEmpty turns a null phoneError into an empty string, so no message follows the
        // sentence.
        Text(
            "The original save needs the matching 101fd3dd.ini file from the " +
                "phone's C:\\System\\Shareddata folder. ${phoneError.orEmpty()}",
        )
    }

    @Composable
    private fun ReselectOriginalButton() {
        // Disabled while saveBusy, matching the idle checks in the clear helpers.
        TextButton(onClick = ::openIniPicker, enabled = !saveBusy) { ReselectOriginalLabel() }
    }

    @Composable
    private fun ClearPhoneSaveButton() {
        TextButton(onClick = {
            phoneSave = null
            phoneError = null
        }, enabled = !saveBusy) { ClearPhoneSaveLabel() }
    }

    private fun clearPhoneEntryIfIdle() {
        if (!saveBusy) {
            phoneSave = null
            phoneImei = ""
            phoneError = null
        }
    }

    @Composable
    private fun PhoneImeiField() {
        Column {
            Text(
                "Enter the 15-digit IMEI of the N-Gage that created this save. " +
                    "Import replaces your current save and N-Gage ID.",
            )
            val value = phoneImei
            // Typing "35-1234 56" stores "35123456", and pasting 17 digits keeps the first 15. Any
            // edit nulls phoneError, which removes the error outline and supporting text, since
            // both read that field. The number keyboard is only a hint, so the filter still
            // enforces digits.
            OutlinedTextField(
                value = value,
                onValueChange = {
                    // Keep only ASCII digits, at most 15 of them.
                    phoneImei = it.filter { c -> c in '0'..'9' }.take(15)
                    phoneError = null
                },
                label = { PhoneImeiLabel() },
                singleLine = true,
                isError = phoneError != null,
                supportingText = { phoneError?.let { msg -> Text(msg) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
    }
}
