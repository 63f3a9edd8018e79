/*
 * Holds the share and clear icons for the log screen's actions. Each is created once and reused on
 * every recomposition, because neither body reads any outside state.
 */
package de.evberen.phantomkingdom.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Capture-free composable lambdas of the log screen, held once under fixed group keys.
object ComposableSingletonsLogScreenKt {
    internal val shareIcon: @Composable () -> Unit = composableLambdaInstance(
        -1778360111,
        false,
        @Composable fun() {
            // The icon has no visible text, so the content description is the only way screen
            // readers can name the action.
            Icon(Icons.Filled.Share, "Share log")
        },
    ) as @Composable () -> Unit

    internal val clearIcon: @Composable () -> Unit = composableLambdaInstance(
        653965064,
        false,
        @Composable fun() {
            Icon(Icons.Filled.Delete, "Clear log")
        },
    ) as @Composable () -> Unit
}
