/*
 * Hosts the app's root Compose screen. App collects the game-data, import, server-check and log
 * flows as lifecycle-aware state and passes them, with the settings, into appContent inside a
 * Scaffold. A bottom navigation bar writes the selected index into tab. Pending message text is
 * shown as a snackbar and then cleared. Dialogs are composed after the Scaffold so they draw above
 * it.
 */
package de.evberen.phantomkingdom

import androidx.activity.ComponentActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class MainActivity : ComponentActivity() {

    // ---------- Root composition ----------

    @Composable
    private fun App(settings: AppSettings) {
        // Collection pauses while the activity is below STARTED, so each value is the latest
        // emission while visible.
        val info by GameData.info.collectAsStateWithLifecycle()
        val importState by GameData.state.collectAsStateWithLifecycle()
        val serverCheck by ServerCheck.state.collectAsStateWithLifecycle()
        val log by AppLog.log.collectAsStateWithLifecycle()
        // remember keeps one host across recompositions, so a snackbar in progress is not lost.
        val snackbar = remember { SnackbarHostState() }

        // Keyed on message; after the snackbar is dismissed, message is reset to null so setting
        // the same text again restarts the effect.
        LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); message = null } }

        // Surface a successful import as a confirmation, then dismiss the result.
        LaunchedEffect(importState) {
            // Copying the delegated property into a local val allows the smart cast to Done.
            val state = importState
            if (state is ImportState.Done) {
                // For example, Done with info.files = 12 yields "Game data imported: 12 files."
                message = "Game data imported: ${state.info.files} files."
                GameData.dismissResult()
            }
        }

        Scaffold(
            bottomBar = {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                    tonalElevation = 0.dp,
                ) {
                    // Each triple holds a label, an icon and the index compared against tab.
                    listOf(
                        Triple("Game", Icons.Default.Home, 0),
                        Triple("Log", Icons.AutoMirrored.Filled.List, 1),
                        Triple("Settings", Icons.Default.Settings, 2),
                    ).forEach { (l, icon, idx) ->
                        NavigationBarItem(
                            selected = tab == idx,
                            onClick = { tab = idx },
                            icon = { Icon(icon, null) },
                            label = { Text(l) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIndicatorColor = MaterialTheme.colorScheme.primaryContainer,
                            ),
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            appContent(this@MainActivity, settings, info, importState, serverCheck, log, padding)
        }

        // Modals live at the root, after the scaffold.
        Dialogs()
    }

}
