package de.evberen.phantomkingdom.ui

import androidx.compose.runtime.MutableState
import de.evberen.phantomkingdom.AppSettings

/** Follow external settings (server host) when they differ from the edited value. */
private fun syncServerHost(s: AppSettings, host: MutableState<String>) {
    // Writing only on a difference avoids needless state changes; local edits are overwritten
    // whenever the two differ.
    if (s.serverHost != host.value) host.value = s.serverHost
}
