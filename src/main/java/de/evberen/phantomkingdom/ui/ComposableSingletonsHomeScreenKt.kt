/*
 * Holds the fixed labels and the play icon that the home screen passes into composable content
 * slots. Each entry is built once, when the object is first used, and every composition then
 * shares it. None of the bodies reads outside state, so callers hand over the same instance on
 * each recomposition and Compose can skip the content. The trailing cast narrows the value that
 * composableLambdaInstance returns to the plain function type that slots expect.
 */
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
     * entries, and changing it makes Compose treat the content as a new group. The false flag fits
     * a body that reads no captured values, so nothing needs to invalidate it.
     */
    internal val achievementsLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        189592552,
        false,
        @Composable fun RowScope.() {
            // The RowScope receiver lets this label go straight into a Button or another
            // row-shaped content slot. The body itself never uses the receiver.
            Text("Achievements")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Like every entry here, its key differs from all the others in this object. Copying an entry
     * without giving it a fresh key would make two bodies share one group.
     */
    internal val leaderboardsLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1352755311,
        false,
        @Composable fun RowScope.() {
            Text("Leaderboards")
        },
    ) as @Composable RowScope.() -> Unit

    internal val cancelImportLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1466801616,
        false,
        @Composable fun RowScope.() {
            // The text is a fixed string with no resource lookup. Changing the wording or
            // translating it means editing this literal.
            Text("Cancel")
        },
    ) as @Composable RowScope.() -> Unit

    internal val testServerLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -355448264,
        false,
        @Composable fun RowScope.() {
            Text("Test")
        },
    ) as @Composable RowScope.() -> Unit

    internal val serverSettingsLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1390269860,
        false,
        @Composable fun RowScope.() {
            Text("Server and account")
        },
    ) as @Composable RowScope.() -> Unit

    internal val importZipLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        147567088,
        false,
        @Composable fun RowScope.() {
            // maxLines = 1 stops the label from wrapping. In a narrow button it is clipped to one
            // line instead of making the button taller.
            Text("ZIP archive", maxLines = 1)
        },
    ) as @Composable RowScope.() -> Unit

    internal val importFolderLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        240792999,
        false,
        @Composable fun RowScope.() {
            // This has the same one-line limit as the ZIP label, so both import labels stay one
            // line high at any width.
            Text("Folder", maxLines = 1)
        },
    ) as @Composable RowScope.() -> Unit

    internal val removeDataLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1972896894,
        false,
        @Composable fun RowScope.() {
            Text("Remove game data")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Unlike the labels, this entry has no RowScope receiver. It fits slots typed as a plain
     * composable, such as an icon slot.
     */
    internal val playIcon: @Composable () -> Unit = composableLambdaInstance(
        -145175106,
        false,
        @Composable fun() {
            // Accessibility services read the content description "Play". The fixed 32 dp size
            // overrides the icon's default size.
            Icon(Icons.Filled.PlayArrow, "Play", Modifier.size(32.dp))
        },
    ) as @Composable () -> Unit
}
