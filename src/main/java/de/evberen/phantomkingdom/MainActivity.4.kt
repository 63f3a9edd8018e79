/*
 * Shows the activity's confirmation dialogs for replacing, restoring, exporting and importing
 * saves and for settling sync conflicts. Each dialog appears only while its pending value, read
 * through a get accessor, is non-null or true. Every button and every dismiss request first clears
 * that value through the matching set accessor, so the dialog closes whatever the following action
 * does. Confirming passes the work to GameData with this activity as the first argument, while
 * cancelling only clears the value. If several values are pending at once, all their dialogs are
 * emitted in the order written.
 */
package de.evberen.phantomkingdom

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class MainActivity : ComponentActivity() {

    /**
     * The two kinds of source a replace can start from.
     */
    private enum class Source { ZIP, FOLDER }

    @Composable
    private fun Dialogs() {
        val source = getConfirmReplace()
        val zip = getPendingZip()
        // Either pending value opens the same replace warning. On confirm a pending zip takes
        // precedence: it is imported directly, and the picker is launched only when no zip is set.
        if (source != null || zip != null) {
            AlertDialog(
                onDismissRequest = { setConfirmReplace(null); setPendingZip(null) },
                title = { Text("Spielstände ersetzen?") },
                text = { Text("Vorhandene Spielstände werden ersetzt. Zum Wiederherstellen der alten Version dient 'Spielstand vom Gerät übernehmen' (Dateimanager).") },
                confirmButton = { TextButton(onClick = {
                    setConfirmReplace(null); setPendingZip(null)
                    if (zip != null) GameData.importZip(this, zip) else if (source != null) launchPicker(source)
                }) { Text("Weiter") } },
                dismissButton = { TextButton(onClick = { setConfirmReplace(null); setPendingZip(null) }) { Text("Abbrechen") } }
            )
        }
        // GameData.restoreOriginal runs only from the confirm button; dismissing or cancelling
        // just resets the flag.
        if (getConfirmRestore()) {
            AlertDialog(
                onDismissRequest = { setConfirmRestore(false) },
                title = { Text("Original wiederherstellen?") },
                text = { Text("Der kompatibilitätsgepatchte Spielstand wird entfernt. 'Spielstand vom Gerät übernehmen' bleibt davon unberührt.") },
                confirmButton = { TextButton(onClick = { setConfirmRestore(false); GameData.restoreOriginal(this) }) { Text("Zurücksetzen") } },
                dismissButton = { TextButton(onClick = { setConfirmRestore(false) }) { Text("Abbrechen") } }
            )
        }
        // Confirming always exports with forceRegions = false.
        if (getExportPhoneDialog()) {
            AlertDialog(
                onDismissRequest = { setExportPhoneDialog(false) },
                title = { Text("Spielstand für Phantasy Star Nova (Handy)") },
                text = { Text("Es wird ein Spielstand für das N-Gage-Rezeptionshandy exportiert. Es überschreibt deinen N-Gage-Spielstand — für den kompatibilitätsgepatchten Mod (mit Emulator/PC).") },
                confirmButton = { TextButton(onClick = { setExportPhoneDialog(false); GameData.exportPhoneSave(this, forceRegions = false) }) { Text("Exportieren") } },
                dismissButton = { TextButton(onClick = { setExportPhoneDialog(false) }) { Text("Abbrechen") } }
            )
        }
        // The let block runs only while a phone save is pending, and the save's size chooses
        // between two dialogs. The exact-size branch imports through importPhoneSave and shows a
        // toast only when that call returns true. Any other size goes to importSave with no
        // success message.
        getPhoneSave()?.let { phoneSave ->
            // A save of exactly this size comes from the phone version
            if (phoneSave.size == 10584) {
                // The click handlers read getPhoneSave() again before clearing it instead of using
                // the captured phoneSave. They skip the import if the value has become null.
                AlertDialog(
                    onDismissRequest = { setPhoneSave(null) },
                    title = { Text("Handy-Spielstand importieren?") },
                    text = { Text("Der Handy-Spielstand (gedoppelter Slot) wird auf alle vier Slots ausgeweitet und wird dein N-Gage-Spielstand.") },
                    confirmButton = { TextButton(onClick = {
                        val data = getPhoneSave()
                        setPhoneSave(null)
                        if (data != null && GameData.importPhoneSave(this, data)) showToast("Handy-Spielstand importiert.")
                    }) { Text("Importieren") } },
                    dismissButton = { TextButton(onClick = { setPhoneSave(null) }) { Text("Abbrechen") } }
                )
            } else {
                AlertDialog(
                    onDismissRequest = { setPhoneSave(null) },
                    title = { Text("Spielstand importieren?") },
                    text = { Text("Vorhandene Spielstände werden ersetzt. Zum Zurücksetzen: 'Spielstand optimieren' (PC), 'Kompatibel' wählen.") },
                    confirmButton = { TextButton(onClick = {
                        val data = getPhoneSave()
                        setPhoneSave(null)
                        if (data != null) GameData.importSave(this, data)
                    }) { Text("Importieren") } },
                    dismissButton = { TextButton(onClick = { setPhoneSave(null) }) { Text("Abbrechen") } }
                )
            }
        }
        // Confirm assigns Aspects.ALL to activeMods before calling syncCloud with the same
        // Aspects.ALL. The three dismiss buttons adopt the remote save, only clear the conflict,
        // or upload the local save under the conflict's fileId. The dismiss slot reads
        // getCloudConflict() again and renders nothing if it is null.
        getCloudConflict()?.let { c ->
            AlertDialog(
                onDismissRequest = { setCloudConflict(null) },
                title = { Text("Spielstand-Konflikt") },
                text = { Text("Auf Drive (${CloudSync.summarize(c.remote)}) steht ein anderer Spielstand als auf diesem Gerät (${CloudSync.summarize(c.local)}).") },
                confirmButton = { TextButton(onClick = {
                    setCloudConflict(null)
                    activeMods = Aspects.ALL
                    GameData.syncCloud(this, my4Beyond.HELPER_PACKAGE, Aspects.ALL)
                }) { Text("Rein gepatchten Mod herunterladen") } },
                dismissButton = { getCloudConflict()?.let { conflict -> Column {
                    TextButton(onClick = { setCloudConflict(null); GameData.adoptRemote(this, conflict.remote) }) { Text("Mod vom Server (${CloudSync.summarize(conflict.remote)}) übernehmen") }
                    TextButton(onClick = { setCloudConflict(null) }) { Text("Lokalen ins Handy übernehmen") }
                    TextButton(onClick = { setCloudConflict(null); GameData.uploadCloud(this, conflict.fileId, conflict.local) }) { Text("Lokalen Spielstand hochladen") }
                } } }
            )
        }
        // Both button slots read getPhantomConflict() again and render nothing when it is null.
        // Dismissal goes through the dismissPhantomConflict function reference rather than a
        // direct set call.
        getPhantomConflict()?.let { c ->
            AlertDialog(
                onDismissRequest = ::dismissPhantomConflict,
                title = { Text("Ältere Build vom Live-Dienst erkannt") },
                text = { Text("Für ein N-Gage-Dumppaket von Gameloft ist auf Phantom Link (${PhantomLinkSync.summarize(c.remote)}) ein anderer Spielstand als auf diesem Gerät (${PhantomLinkSync.summarize(c.local)}). Ein älteres Paket der hier noch gehosteten Originalausgabe (v1.0.1). Welcher Spielstand soll behalten werden?") },
                confirmButton = { getPhantomConflict()?.let { conflict ->
                    TextButton(onClick = { setPhantomConflict(null); GameData.adoptRemotePhantom(this, conflict.remote) }) { Text("${PhantomLinkSync.summarize(conflict.remote)} vom Live-Dienst übernehmen") }
                } },
                dismissButton = { getPhantomConflict()?.let { conflict -> Column {
                    // Keeps the local save through GameData.useLocalPhantom.
                    TextButton(onClick = { setPhantomConflict(null); GameData.useLocalPhantom(this) }) {
                        // The button label has two lines: the local summary, then a smaller
                        // bodySmall caption.
                        Column {
                            Text("Lokal: ${PhantomLinkSync.summarize(conflict.local)}")
                            Text("behalten und für spätere Importe notieren", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // This third choice hands the remote save to GameData.mergeMaxLevel.
                    TextButton(onClick = { setPhantomConflict(null); GameData.mergeMaxLevel(this, conflict.remote) }) { Text("Fortschritte zusammenlegen (nimm den höheren Level)") }
                } } }
            )
        }
        // Deletion on Drive happens only through this confirm button. Dismissing or cancelling
        // only clears the flag.
        if (getConfirmRemove()) {
            AlertDialog(
                onDismissRequest = { setConfirmRemove(false) },
                title = { Text("Mod von Drive entfernen?") },
                text = { Text("Der Spielstand wird auf Google Drive gelöscht. Andere Geräte verlieren damit ihre Spielstand-Kopie.") },
                confirmButton = { TextButton(onClick = { setConfirmRemove(false); GameData.removeFromCloud(this) }) { Text("Entfernen") } },
                dismissButton = { TextButton(onClick = { setConfirmRemove(false) }) { Text("Abbrechen") } }
            )
        }
    }
}
