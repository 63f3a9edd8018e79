package de.evberen.phantomkingdom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Capture-free composable lambdas of the settings screen, held once under fixed group keys.
object ComposableSingletonsSettingsScreenKt {
    /**
     * The plain () -> Unit lambdas here and the RowScope.() -> Unit ones below are not
     * interchangeable. Each must match the type of the slot it is passed to.
     */
    internal val `lambda$40803447`: @Composable () -> Unit = composableLambdaInstance(
        40803447,
        false,
        @Composable fun() {
            Text("Server address")
        },
    ) as @Composable () -> Unit

    internal val `lambda$969963542`: @Composable () -> Unit = composableLambdaInstance(
        969963542,
        false,
        @Composable fun() {
            // This address, like the sync origin below, is only rendered as Text. Nothing in this
            // object resolves, checks or contacts it.
            Text("game-server.example")
        },
    ) as @Composable () -> Unit

    internal val `lambda$1129234586`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1129234586,
        false,
        @Composable fun RowScope.() {
            Text("Use the default server")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_1061640672`: @Composable () -> Unit = composableLambdaInstance(
        -1061640672,
        false,
        @Composable fun() {
            Text("User name")
        },
    ) as @Composable () -> Unit

    internal val `lambda$548466711`: @Composable () -> Unit = composableLambdaInstance(
        548466711,
        false,
        @Composable fun() {
            Text("Password")
        },
    ) as @Composable () -> Unit

    internal val `lambda$_198728987`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -198728987,
        false,
        @Composable fun RowScope.() {
            Text("Export save")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$446633948`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        446633948,
        false,
        @Composable fun RowScope.() {
            Text("Restore save")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1533975617`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1533975617,
        false,
        @Composable fun RowScope.() {
            Text("Export for N-Gage")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1298125626`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1298125626,
        false,
        @Composable fun RowScope.() {
            Text("Sync now")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1119527768`: @Composable () -> Unit = composableLambdaInstance(
        1119527768,
        false,
        @Composable fun() {
            Text("HTTPS sync server origin")
        },
    ) as @Composable () -> Unit

    internal val `lambda$_1433597833`: @Composable () -> Unit = composableLambdaInstance(
        -1433597833,
        false,
        @Composable fun() {
            Text("https://sync.example.org")
        },
    ) as @Composable () -> Unit

    /**
     * This has the same text as the "Sync now" entry under key 1298125626, but it is a separate
     * instance with its own key. Keys in this object must not repeat even when the content is
     * identical.
     */
    internal val `lambda$1013885691`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1013885691,
        false,
        @Composable fun RowScope.() {
            Text("Sync now")
        },
    ) as @Composable RowScope.() -> Unit
}
