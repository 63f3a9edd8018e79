/*
 * Holds the fixed texts of the settings screen: field labels and placeholders typed as plain
 * composables, and button labels typed with a RowScope receiver. Each entry is made once and
 * shared by every composition. None of them reads state, so typed input, toggle values and sync
 * results must come from the calling screen, not from here.
 */
package de.evberen.phantomkingdom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Capture-free composable lambdas of the settings screen, held once under fixed group keys.
object ComposableSingletonsSettingsScreenKt {
    internal val serverAddressLabel: @Composable () -> Unit = composableLambdaInstance(
        40803447,
        false,
        @Composable fun() {
            // The plain composable type, with no receiver, matches the label slot of a text field.
            Text("Server address")
        },
    ) as @Composable () -> Unit

    internal val serverAddressPlaceholder: @Composable () -> Unit = composableLambdaInstance(
        969963542,
        false,
        @Composable fun() {
            // This is sample text for a placeholder slot. Nothing in this object uses it as a real
            // server value.
            Text("game-server.example")
        },
    ) as @Composable () -> Unit

    internal val useDefaultServerLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1129234586,
        false,
        @Composable fun RowScope.() {
            // The RowScope receiver makes this a button or row label rather than a field label.
            Text("Use the default server")
        },
    ) as @Composable RowScope.() -> Unit

    internal val userNameLabel: @Composable () -> Unit = composableLambdaInstance(
        -1061640672,
        false,
        @Composable fun() {
            Text("User name")
        },
    ) as @Composable () -> Unit

    internal val passwordLabel: @Composable () -> Unit = composableLambdaInstance(
        548466711,
        false,
        @Composable fun() {
            // This label is only plain text. Hiding the typed characters is up to whichever field
            // shows it.
            Text("Password")
        },
    ) as @Composable () -> Unit

    internal val exportSaveLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -198728987,
        false,
        @Composable fun RowScope.() {
            Text("Export save")
        },
    ) as @Composable RowScope.() -> Unit

    internal val restoreSaveLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        446633948,
        false,
        @Composable fun RowScope.() {
            Text("Restore save")
        },
    ) as @Composable RowScope.() -> Unit

    internal val exportPhoneLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1533975617,
        false,
        @Composable fun RowScope.() {
            // The export target is named in this fixed text. Editing it changes only the wording,
            // not what the export produces.
            Text("Export for N-Gage")
        },
    ) as @Composable RowScope.() -> Unit

    internal val cloudSyncNowLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1298125626,
        false,
        @Composable fun RowScope.() {
            // This has the same text as the later sync label, but it is a separate entry with its
            // own key. Each button therefore gets its own instance, and either label can change
            // without affecting the other.
            Text("Sync now")
        },
    ) as @Composable RowScope.() -> Unit

    internal val syncServerLabel: @Composable () -> Unit = composableLambdaInstance(
        1119527768,
        false,
        @Composable fun() {
            // The label asks for an origin, but this entry does no checking. Any validation of the
            // typed value belongs to the caller.
            Text("HTTPS sync server origin")
        },
    ) as @Composable () -> Unit

    internal val syncServerPlaceholder: @Composable () -> Unit = composableLambdaInstance(
        -1433597833,
        false,
        @Composable fun() {
            Text("https://sync.example.org")
        },
    ) as @Composable () -> Unit

    internal val phantomLinkSyncNowLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1013885691,
        false,
        @Composable fun RowScope.() {
            // This is the second "Sync now" label. Its own key keeps it apart from the earlier
            // one.
            Text("Sync now")
        },
    ) as @Composable RowScope.() -> Unit
}
