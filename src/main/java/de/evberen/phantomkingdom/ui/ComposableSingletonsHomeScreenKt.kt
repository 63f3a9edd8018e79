package de.evberen.phantomkingdom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Capture-free composable lambdas of the home screen, held once under fixed group keys.
object ComposableSingletonsHomeScreenKt {
    /**
     * The first argument is this lambda's Compose group key. It must stay unique among these
     * entries, and changing it makes Compose treat the content as a new group. The property name
     * repeats the key, with a leading underscore standing for a minus sign: -1352755311 becomes
     * lambda$_1352755311. The false flag fits a body that reads no captured values, so nothing
     * needs to invalidate it.
     */
    internal val `lambda$189592552`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        189592552,
        false,
        @Composable fun RowScope.() {
            Text("Achievements")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_1352755311`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1352755311,
        false,
        @Composable fun RowScope.() {
            Text("Leaderboards")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_1466801616`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1466801616,
        false,
        @Composable fun RowScope.() {
            Text("Cancel")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_355448264`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -355448264,
        false,
        @Composable fun RowScope.() {
            Text("Test")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_1390269860`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1390269860,
        false,
        @Composable fun RowScope.() {
            Text("Server and account")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$147567088`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        147567088,
        false,
        @Composable fun RowScope.() {
            // maxLines = 1 keeps the label on one row, so longer text is cut off instead of
            // wrapping.
            Text("ZIP archive", maxLines = 1)
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$240792999`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        240792999,
        false,
        @Composable fun RowScope.() {
            Text("Folder", maxLines = 1)
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1972896894`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1972896894,
        false,
        @Composable fun RowScope.() {
            Text("Remove game data")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_145175106`: @Composable () -> Unit = composableLambdaInstance(
        -145175106,
        false,
        @Composable fun() {
            Icon(Icons.Filled.PlayArrow, "Play", Modifier.size(32.dp))
        },
    ) as @Composable () -> Unit
}
