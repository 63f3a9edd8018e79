/*
 * Holds each dialog's title, body and button label as a stored composable lambda, so each one is
 * built once when the object is first accessed and the same instance is passed on every
 * recomposition. Titles and bodies take no receiver, while button labels are RowScope extensions,
 * which matches the content slot type of Material3 buttons. The two kinds cannot be swapped for
 * each other without wrapping one in the other.
 */
package de.evberen.phantomkingdom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable text slots (titles, bodies and button labels) used by the dialogs in MainActivity.kt.
 */
@Suppress("unused")
internal object ComposableSingletonsMainActivityKt {

    /**
     * Confirm and cancel labels come in pairs for each dialog. Repeated texts such as Cancel are
     * separate properties, so changing one dialog's button leaves the others as they are.
     */
    val replaceDataConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Replace")
    }

    val replaceDataCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    val replaceDataTitle: @Composable () -> Unit = {
        Text(text = "Replace game data?")
    }

    val replaceDataText: @Composable () -> Unit = {
        Text(text = "The imported game data is replaced by the new files. Your settings stay as they are.")
    }

    val restoreSaveConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Choose file")
    }

    val restoreSaveCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    val restoreSaveTitle: @Composable () -> Unit = {
        Text(text = "Restore save and N-Gage ID?")
    }

    /**
     * The long body goes into a single Text, which by default wraps across lines within the dialog
     * width instead of cutting off.
     */
    val restoreSaveText: @Composable () -> Unit = {
        Text(text = "Select an exported backup ZIP or an encrypted N-Gage save.dat. This replaces your current save and N-Gage ID. Your Arena account may be bound to a different ID. Export your current save first if you want to keep it. Close the game completely before restoring.")
    }

    /**
     * The export prompt has a title and two buttons here but no body slot.
     */
    val exportTitle: @Composable () -> Unit = {
        Text(text = "Export for N-Gage")
    }

    val exportConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Choose location")
    }

    val exportCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    val saltFileTitle: @Composable () -> Unit = {
        Text(text = "Select N-Gage salt file")
    }

    val saltFileConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Choose file")
    }

    val saltFileCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    val ngageSaveDetectedTitle: @Composable () -> Unit = {
        Text(text = "N-Gage save detected")
    }

    /**
     * This is a label, not a title. It has no receiver, so it fits a plain composable slot such as
     * a text field label.
     */
    val originalImeiLabel: @Composable () -> Unit = {
        Text(text = "Original N-Gage IMEI")
    }

    val ngageSaveImportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Import")
    }

    val ngageSaveCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Both conflict prompts get three button labels. Alongside the two save sources there is a
     * third choice, Not now.
     */
    val cloudConflictTitle: @Composable () -> Unit = {
        Text(text = "Which save do you want to keep?")
    }

    val useCloudLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Use cloud")
    }

    val keepLocalCloudLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Keep this phone's")
    }

    val cloudConflictNotNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Not now")
    }

    val phantomLinkConflictTitle: @Composable () -> Unit = {
        Text(text = "Which PhantomLink save do you want to keep?")
    }

    val usePhantomLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Use PhantomLink")
    }

    val keepLocalPhantomLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Keep this phone's")
    }

    val phantomLinkConflictNotNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Not now")
    }

    /**
     * The remove and replace bodies both talk about imported files. Editing one does not update
     * the other.
     */
    val removeDataTitle: @Composable () -> Unit = {
        Text(text = "Remove game data?")
    }

    val removeDataText: @Composable () -> Unit = {
        Text(text = "The imported files are deleted from this phone. You can import them again at any time.")
    }

    val removeDataConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    val removeDataCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

}
