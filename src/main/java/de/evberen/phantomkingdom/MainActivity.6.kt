/*
 * Builds the pieces of the save-conflict dialogs for the cloud and for PhantomLink, plus the login
 * and clear buttons. Each conflict text shows both saves, using describe for the phone side. Its
 * buttons call resolveCloud or resolvePhantom, where true keeps this phone's save. Leaving the
 * cloud conflict clears cloudConflict first and then calls continueAfterCloud.
 */
package de.evberen.phantomkingdom

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/**
 * Composable dialog pieces for save conflicts with the cloud and with
 * PhantomLink, and the actions behind their buttons.
 */
class MainActivity : ComponentActivity() {

    @Composable
    private fun dialogFirstButton(activity: MainActivity) {
        val first = activity
        // The login action is passed as a reference to startLogin, and the button is disabled
        // while saveBusy is set so a login cannot start during a save operation.
        TextButton(onClick = first::startLogin, enabled = !first.saveBusy) { Text("Log in") }
    }
    @Composable
    private fun dialogPhoneClearButton(activity: MainActivity) {
        val clear = activity
                            // Clears the phone save, its IMEI and any error in one step, so no old
                            // error stays next to an empty save. The button is disabled while
                            // saveBusy is set.
                            TextButton(onClick = { clear.phoneSave = null; clear.phoneImei = ""; clear.phoneError = null }, enabled = !clear.saveBusy) { Text("Clear") }
    }

    @Composable
    private fun cloudConflictText(activity: MainActivity, conflict: CloudSync.Result.Conflict) {
        val conflictResult = conflict
                Text("This phone and your cloud save both changed since the last sync.\n\nThis phone: ${activity.describe(conflictResult.local)}\n\nCloud: ${activity.describe(conflictResult.cloud)}\n\nThe other save is replaced, together with its N-Gage ID. A replaced save of this phone is kept as a backup on the phone.")
    }

    @Composable
    private fun cloudResolveButtons(activity: MainActivity) {
        val rowActivity = activity
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // The argument picks the winner: false takes the cloud save and true takes
                        // this phone's save.
                        TextButton(onClick = { rowActivity.resolveCloud(false) }) { Text("Use cloud save") }
                        TextButton(onClick = { rowActivity.resolveCloud(true) }) { Text("Use this phone save") }
                    }
    }
    /**
     * Does the same two steps as the Keep this phone button, in the same order.
     */
    private fun cloudDismiss(activity: MainActivity) { activity.cloudConflict = null; activity.continueAfterCloud() }
    @Composable
    private fun cloudKeepButton(activity: MainActivity) {
        val keepActivity = activity
                    TextButton(onClick = { keepActivity.cloudConflict = null; keepActivity.continueAfterCloud() }) { Text("Keep this phone") }
    }

    @Composable
    private fun phantomConflictText(activity: MainActivity, conflict: PhantomLinkSync.Conflict) {
        val local = activity.describe(conflict.local)
                // ifBlank also catches names made only of spaces. A name of "  " with 12 points
                // and 3 loot shows as "Kingdom, 12 points, 3 loot".
                val remote = conflict.remote.name.ifBlank { "Kingdom" }
                val remotePoints = conflict.remote.points
                val remoteLoot = conflict.remote.loot
                Text("This phone and PhantomLink both changed.\n\nThis phone: $local\n\nPhantomLink: $remote, $remotePoints points, $remoteLoot loot\n\nThe other save and its N-Gage ID will be replaced; the previous phone save is backed up.")
    }

    @Composable
    private fun phantomResolveButtons(activity: MainActivity) {
        val phantomActivity = activity
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // The named local flag picks the winner: false takes PhantomLink's save
                        // and true takes this phone's save.
                        TextButton(onClick = { phantomActivity.resolvePhantom(local = false) }) { Text("Use PhantomLink save") }
                        TextButton(onClick = { phantomActivity.resolvePhantom(local = true) }) { Text("Use this phone save") }
                    }
    }
}
