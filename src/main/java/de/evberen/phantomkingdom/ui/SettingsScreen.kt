/*
 * Renders a scrolling settings form that reads one immutable AppSettings snapshot and reports each
 * edit through onChange as a transform from old settings to new. Sections are stacked in a single
 * Column. Most controls are bound directly to fields of settings. The host field is the exception:
 * it keeps its own saveable edit buffer, because text that fails validation is never stored.
 * Long-running actions such as backup and sync arrive as callbacks, and the busy flag disables
 * them and the related inputs while one runs.
 */
package de.evberen.phantomkingdom.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.evberen.phantomkingdom.ARENA_PASS_MAX
import de.evberen.phantomkingdom.ARENA_USER_MAX
import de.evberen.phantomkingdom.AppSettings
import de.evberen.phantomkingdom.DEFAULT_SERVER_HOST
import de.evberen.phantomkingdom.ThemeMode
import de.evberen.phantomkingdom.isValidHost

/**
 * Because onChange receives a function rather than a value, each control copies only its own field
 * and leaves the rest to whatever snapshot the caller applies it to. The busy flag greys out the
 * account fields, the backup buttons, and the sync switches and buttons. The host field, the
 * smooth and haptics switches and the theme choice stay usable while busy.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings, imei: String?, versionName: String,
    onChange: ((AppSettings) -> AppSettings) -> Unit,
    onExportSave: () -> Unit, onRestoreSave: () -> Unit, onExportPhone: () -> Unit,
    busy: Boolean,
    showCloudSave: Boolean, cloudStatus: String?, onCloudSave: (Boolean) -> Unit,
    onCloudSyncNow: () -> Unit,
    phantomLinkStatus: String?, onPhantomLinkSave: (Boolean) -> Unit,
    onPhantomLinkSyncNow: () -> Unit,
    contentPadding: PaddingValues,
) {
    // Scroll is applied before the paddings, so contentPadding and the 24 dp bottom gap scroll
    // with the content instead of staying fixed at the edges.
    Column(
        Modifier.verticalScroll(rememberScrollState())
            .padding(contentPadding).padding(horizontal = 20.dp).padding(bottom = 24.dp),
    ) {
        LogoHeader()

        SectionTitle("Server")
        PlainCard {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
                // Holds the raw text being typed, which survives recomposition and configuration
                // changes. It is seeded from the stored host only on first composition, so later
                // outside changes must come in through the effect below.
                val editHost = rememberSaveable { mutableStateOf(settings.serverHost) }
                LaunchedEffect(settings.serverHost) {
                    // Adopt an external change of the stored host; an in-progress
                    // invalid edit is left alone.
                    if (
                        editHost.value != settings.serverHost &&
                        (editHost.value.isBlank() || isValidHost(editHost.value))
                    ) editHost.value = settings.serverHost
                }
                // Derived from the buffer, not from the stored value, so the error outline and
                // hint describe the text on screen. Blank counts as fine because an empty host
                // means the default host.
                val hostOk = editHost.value.isBlank() || isValidHost(editHost.value)
                OutlinedTextField(
                    editHost.value,
                    { v ->
                        editHost.value = v.filterNot(Char::isWhitespace).take(127)
                        // Store only an empty (default host) or a valid host.
                        if (editHost.value.isBlank() || isValidHost(editHost.value))
                            // Every keystroke that yields blank or valid text is stored at once,
                            // with no separate save step. Invalid text stays only in the buffer,
                            // so the stored host keeps its last accepted value.
                            onChange { it.copy(serverHost = editHost.value) }
                    },
                    Modifier.fillMaxWidth(), enabled = true, readOnly = false,
                    label = { Text("Host") },
                    placeholder = { Text("game-server.example") },
                    supportingText = {
                        Text(
                            if (!hostOk) "Enter an IP address or a host name"
                            else "PhantomLink server; empty uses game-server.example",
                        )
                    },
                    isError = !hostOk,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
                    singleLine = true,
                )
                // Stores the literal default host instead of an empty string. It is enabled
                // whenever the stored host differs from that literal, including when the stored
                // host is blank.
                TextButton({
                    editHost.value = DEFAULT_SERVER_HOST
                    onChange { it.copy(serverHost = DEFAULT_SERVER_HOST) }
                },
                    enabled = settings.serverHost != DEFAULT_SERVER_HOST) {
                    Text("Use default host")
                }
            }
        }

        SectionTitle("N-Gage Arena account")
        PlainCard {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
                // Bound straight to settings. All whitespace is removed and the name is capped at
                // 31 characters on each edit, so the field can never show a space.
                OutlinedTextField(settings.arenaUser,
                    { onChange { s -> s.copy(arenaUser = it.filterNot(Char::isWhitespace).take(ARENA_USER_MAX)) } },
                    Modifier.fillMaxWidth(), enabled = !busy, readOnly = false,
                    label = { Text("User name") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
                    singleLine = true)
                Spacer(Modifier.height(6.dp))
                // Unlike the user name, the password keeps spaces and is only capped at 63
                // characters. The transformation masks what is displayed, not the value passed to
                // onChange.
                OutlinedTextField(settings.arenaPass,
                    { onChange { s -> s.copy(arenaPass = it.take(ARENA_PASS_MAX)) } },
                    Modifier.fillMaxWidth(), enabled = !busy, readOnly = false,
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true)
                Spacer(Modifier.height(8.dp))
                Text("Your account on the PhantomLink server, for N-Gage Arena in the " +
                    "game's title menu. Passed to the game on startup; an account is " +
                    "automatically created on first login.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }

        SectionTitle("Player")
        PlainCard {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                Text("N-Gage ID (IMEI)", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                // A null imei shows the explanatory placeholder in the normal body font. A real
                // value is shown in monospace at a larger size so its digits line up.
                Text(imei ?: "Created when the game starts for the first time",
                    fontFamily = if (imei != null) FontFamily.Monospace else null,
                    style = if (imei != null) MaterialTheme.typography.bodyLarge
                        else MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(4.dp))
                Text("PhantomLink binds your Arena account to this number, like to an " +
                    "N-Gage's IMEI. It is randomly generated and can be replaced by " +
                    "restoring a save backup.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }

        SectionTitle("Save backup")
        PlainCard {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                Text("Export an encrypted save and N-Gage ID together before uninstalling. " +
                    "Restore a backup or an encrypted N-Gage save; both replace your " +
                    "current save and ID. Close the game first.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // Export and restore share a row, and the N-Gage export sits on its own line
                // below. All three are disabled together while busy.
                Row {
                    TextButton(onExportSave, enabled = !busy) { Text("Export backup") }
                    TextButton(onRestoreSave, enabled = !busy) { Text("Restore backup") }
                }
                TextButton(onExportPhone, enabled = !busy) { Text("Export N-Gage save") }
                // Driven only by busy, so it does not say which action is running.
                if (busy) Text("Working…", style = MaterialTheme.typography.bodySmall)
            }
        }

        // When showCloudSave is false the whole section is left out, but settings.cloudSave keeps
        // whatever value it had.
        if (showCloudSave) {
            SectionTitle("Cloud save")
            PlainCard {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Sync with Play Games", style = MaterialTheme.typography.bodyLarge)
                            Text("Keeps your save and N-Gage ID in your Google Play " +
                                "Games account, so you can continue on another phone. " +
                                "Syncs on the start screen, never while the game runs.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.width(12.dp))
                        // The requested state goes to onCloudSave rather than onChange, so the
                        // caller decides whether settings.cloudSave actually flips. Until it does,
                        // the switch keeps showing the old state.
                        Switch(settings.cloudSave, onCloudSave, enabled = !busy)
                    }
                    // The status line and Sync now appear only while cloud save is on. A null
                    // cloudStatus also drops the spacer that sits above the status.
                    if (settings.cloudSave) {
                        cloudStatus?.let { Spacer(Modifier.height(6.dp))
                            Text(it, style = MaterialTheme.typography.bodySmall) }
                        TextButton(onCloudSyncNow, enabled = !busy) { Text("Sync now") }
                    }
                }
            }
        }

        SectionTitle("PhantomLink save")
        PlainCard {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Sync with PhantomLink", style = MaterialTheme.typography.bodyLarge)
                        Text("Store your save and N-Gage ID on the server for your existing Arena account. " +
                            "This is separate from Play Games and requires an HTTPS sync service.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.width(12.dp))
                    // Follows the same pattern as the cloud switch: the caller, through
                    // onPhantomLinkSave, is responsible for updating settings.phantomLinkSave.
                    Switch(settings.phantomLinkSave, onPhantomLinkSave, enabled = !busy)
                }
                if (settings.phantomLinkSave) {
                    // The sync address is trimmed only at its ends and capped at 255 characters.
                    // No format check is made here, unlike the host field.
                    OutlinedTextField(settings.syncServer,
                        { v -> onChange { it.copy(syncServer = v.trim().take(255)) } },
                        Modifier.fillMaxWidth(), enabled = !busy, readOnly = false,
                        label = { Text("Sync service") },
                        placeholder = { Text("https://sync.example") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true)
                    // Shown only when the caller supplies a status, placed between the address
                    // field and the button.
                    phantomLinkStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    TextButton(onPhantomLinkSyncNow, enabled = !busy) { Text("Sync now") }
                }
            }
        }

        SectionTitle("Game")
        PlainCard {
            Row(Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Smooth rendering", style = MaterialTheme.typography.bodyLarge)
                    Text("Smooths movement and transitions without changing game speed. " +
                        "Applies next time you start the game.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.width(12.dp))
                // Writes straight through onChange and stays enabled while busy.
                Switch(settings.smooth,
                       { onChange { s -> s.copy(smooth = it) } })
            }
        }

        SectionTitle("Touch")
        PlainCard {
            Row(Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Vibrate on touch", style = MaterialTheme.typography.bodyLarge)
                    Text("A short vibration when the game takes a tap, a swipe step or " +
                         "a back gesture.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.width(12.dp))
                // Same write-through pattern as the smooth switch, also not gated by busy.
                Switch(
                    settings.haptics,
                    { onChange { s -> s.copy(haptics = it) } })
            }
        }

        SectionTitle("Appearance")
        PlainCard {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                // Labels map to ThemeMode by position, so this list must stay in the order of
                // ThemeMode.entries. Picking "Dark" sends index 1, which becomes
                // ThemeMode.entries[1], and settings.theme.ordinal feeds the selection back.
                Choice(listOf("Light", "Dark", "System"), settings.theme.ordinal) {
                    onChange { s -> s.copy(theme = ThemeMode.entries[it]) }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        // Shows versionName exactly as passed in, as the last item of the scrolling column.
        Text("PhantomKingdom $versionName · online play through PhantomLink",
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}

/** Compact segmented single-choice control. */
@Composable
private fun Choice(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // Each segment is selected when its index equals selectedIndex, so an out-of-range index
    // leaves none selected. itemShape uses index and size to round only the outer corners of the
    // first and last segments. Labels are kept to one line each.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        options.forEachIndexed { index, label ->
            SegmentedButton(
                selected = index == selectedIndex,
                onClick = { onSelect(index) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
            ) { Text(label, maxLines = 1) }
        }
    }
}
