/*
 * Builds the home screen as one vertically scrolling column from state the caller passes in:
 * settings, imported game info, import progress and server status. It keeps no state of its own
 * beyond the scroll position and the play card's animated colour. Each button calls a callback
 * supplied by the caller, so the screen changes only when the caller recomposes it with new state.
 * The import state and game info decide which status row appears and which buttons are enabled;
 * PlayCard, HowTo and Step are private helpers drawn inside this column.
 */
package de.evberen.phantomkingdom.ui

import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.evberen.phantomkingdom.AppSettings
import de.evberen.phantomkingdom.GameInfo
import de.evberen.phantomkingdom.ImportState
import de.evberen.phantomkingdom.ServerStatus

/**
 * The home screen.  Play is the primary action (active once game data is present
 * and no import is running); game-data, server and account status sit below, then the
 * import controls.
 */
@Composable
fun HomeScreen(
    settings: AppSettings,
    info: GameInfo?,
    importState: ImportState,
    server: ServerStatus,
    onPlay: () -> Unit,
    onImportZip: () -> Unit,
    onImportFolder: () -> Unit,
    onCancelImport: () -> Unit,
    onRemoveData: () -> Unit,
    onTestServer: () -> Unit,
    onServerSettings: () -> Unit,
    showGooglePlayGames: Boolean,
    onAchievements: () -> Unit,
    onLeaderboards: () -> Unit,
    contentPadding: PaddingValues,
) {
    // True only while an import is running; it disables the play, import and remove buttons so
    // that no second action starts during an import.
    val busy = importState is ImportState.Running
    // Both conditions must hold: re-importing while data already exists leaves info non-null, but
    // the Running state still turns play off until the import ends.
    val canPlay = info != null && !busy
    // The palette supplies the ok, busy, off and bad colours that each status row below picks
    // from.
    val palette = LocalStatusColors.current
    // The context gives the package name for the storage path text and is passed to Formatter so
    // sizes use the device's locale and units.
    val context = LocalContext.current

    // The scroll modifier comes before the paddings, so the paddings sit inside the scrolled
    // content and scroll with it. The three paddings add up: the caller's insets, plus 20dp on
    // each side, plus 24dp extra at the bottom.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
    ) {
        LogoHeader()
        Spacer(Modifier.height(12.dp))

        PlayCard(canPlay = canPlay, onPlay = onPlay)

        // The whole section, title included, is left out when the flag is false.
        if (showGooglePlayGames) {
            SectionTitle("Google Play Games")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Giving both buttons weight 1 splits the row's width evenly between them.
                OutlinedButton(
                    onClick = onAchievements,
                    modifier = Modifier.weight(1f),
                ) { Text("Achievements") }
                OutlinedButton(
                    onClick = onLeaderboards,
                    modifier = Modifier.weight(1f),
                ) { Text("Leaderboards") }
            }
        }

        // The error card shows only while the state is Failed. It disappears as soon as
        // importState becomes anything else, for example when a new import starts.
        if (importState is ImportState.Failed) {
            Spacer(Modifier.height(12.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            ) {
                Text(
                    importState.message,
                    modifier = Modifier.padding(18.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        SectionTitle("Status")
        PlainCard {
            // Only Running gets its own branch. Every other state, Failed included, falls through
            // to the info check, so a failed re-import still shows the data that was already
            // there.
            when (importState) {
                is ImportState.Running -> {
                    // The counts are the totals reached so far in the running import; the byte
                    // count is formatted into a short readable size such as a few MB.
                    StatusRow(
                        title = "Game data",
                        value = "Importing… ${importState.files} files, ${Formatter.formatShortFileSize(context, importState.bytes)}",
                        color = palette.busy,
                        action = {
                            TextButton(onClick = onCancelImport) { Text("Cancel") }
                        },
                    )
                    // No progress value is passed, so the bar animates indeterminately instead of
                    // showing a fraction.
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 0.dp)
                            .padding(bottom = 10.dp),
                    )
                }

                else -> if (info != null) {
                    StatusRow(
                        title = "Game data",
                        value = "${info.files} files, ${Formatter.formatShortFileSize(context, info.bytes)}",
                        color = palette.ok,
                    )
                } else {
                    StatusRow(
                        title = "Game data",
                        value = "Not imported",
                        color = palette.off,
                    )
                }
            }

            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 18.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            // Binding server to s lets each sealed branch smart-cast and read its own fields. The
            // when yields a text and colour pair that is destructured here. Unknown shows the
            // configured label, not an address. Reachable with 42 millis reads "address reachable
            // (42 ms)".
            val (serverText, serverColor) = when (val s = server) {
                ServerStatus.Unknown -> settings.serverLabel to palette.off
                is ServerStatus.Checking -> "Testing ${s.address}" to palette.busy
                is ServerStatus.Reachable ->
                    "${s.address} reachable (${s.millis} ms)" to palette.ok
                is ServerStatus.Unreachable -> "${s.address}: ${s.reason}" to palette.bad
            }
            // Test is disabled while a check is in progress, so a second test cannot start on top
            // of a running one.
            StatusRow(
                title = "Server",
                value = serverText,
                color = serverColor,
                action = {
                    TextButton(
                        onClick = onTestServer,
                        enabled = server !is ServerStatus.Checking,
                    ) { Text("Test") }
                },
            )

            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 18.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            // hasAccount switches both the text and the colour, so the row shows the user name in
            // the ok colour or a hint in the off colour.
            StatusRow(
                title = "N-Gage Arena account",
                value = if (settings.hasAccount) settings.arenaUser else "Not set, needed for online play",
                color = if (settings.hasAccount) palette.ok else palette.off,
            )
        }

        // This button sits outside the status card, below it.
        TextButton(onClick = onServerSettings) { Text("Server settings") }

        SectionTitle("Game data")
        PlainCard {
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
                // With data present, the section shows its source and where it came from; without
                // data it shows the setup steps.
                if (info != null) {
                    Text(info.source, style = MaterialTheme.typography.titleMedium)
                    // Data copied over USB points to a folder in the app's external files
                    // directory, built from the package name. Otherwise importedAt is shown
                    // relative to now and lowercased, so "Yesterday" reads as "Imported
                    // yesterday".
                    val origin = if (info.copiedOverUsb) {
                        "In Android/data/${context.packageName}/files/6rah. Importing replaces it for this app."
                    } else {
                        "Imported ${
                            DateUtils.getRelativeTimeSpanString(info.importedAt).toString()
                                .lowercase()
                        }"
                    }
                    Text(
                        origin,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(12.dp))
                } else {
                    HowTo()
                    Spacer(Modifier.height(14.dp))
                }

                // The import buttons show whether or not data exists; importing again replaces the
                // current data.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both import buttons depend on busy, so only one import can run at a time.
                    FilledTonalButton(
                        onClick = onImportZip,
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("ZIP archive") }
                    FilledTonalButton(
                        onClick = onImportFolder,
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("Folder") }
                }

                // Data copied over USB is not offered for removal.
                if (info != null && !info.copiedOverUsb) {
                    Spacer(Modifier.height(4.dp))
                    // Removal is also blocked during an import, so data cannot be deleted while it
                    // is being written.
                    OutlinedButton(
                        onClick = onRemoveData,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Remove imported data") }
                }
                Spacer(Modifier.height(8.dp))
                // This notice is always shown, whatever the data state.
                Text(
                    "Use the original game files from your own Pocket Kingdom game card. " +
                        "The app does not include or download any game data.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the main play call to action. The card's text, colour, border and button all depend on
 * canPlay alone, so the caller decides the rules for when play is possible.
 */
@Composable
private fun PlayCard(canPlay: Boolean, onPlay: () -> Unit) {
    // The colour fades between the two container colours when canPlay flips instead of jumping;
    // the label only names the animation for tooling.
    val container by animateColorAsState(
        targetValue = if (canPlay) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceContainerLow,
        label = "play",
    )
    // The outline is drawn only in the disabled state, where the muted container would otherwise
    // blend into the background.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = container),
        border = if (canPlay) null
        else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text column take all the space left over, which keeps the round
            // button at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (canPlay) "Ready to play" else "Game data needed",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (canPlay) "Your kingdom is waiting online."
                    else "Import the game files below to start.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(16.dp))
            // A fixed 68dp circular button; when it is disabled, onPlay cannot be triggered, even
            // though the callback is still passed in.
            FilledIconButton(
                onClick = onPlay,
                enabled = canPlay,
                shape = CircleShape,
                modifier = Modifier.size(68.dp),
            ) { Text("▶", style = MaterialTheme.typography.headlineSmall) }
        }
    }
}

/**
 * Shown in the data section only while no game info exists, as three numbered instructions.
 */
@Composable
private fun HowTo() {
    // The 10dp spacing separates the steps, which can wrap to several lines each.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Step(1, "Copy the original game files from your Pocket Kingdom game card to this phone, as a folder or a ZIP archive.")
        Step(2, "Tap ZIP archive or Folder and select them.")
        Step(3, "Tap the play button above.")
    }
}

/**
 * Draws one numbered instruction: a bold number in the primary colour next to the step text.
 */
@Composable
private fun Step(number: Int, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The number column has a fixed 22dp width, so wrapped step texts line up at the same left
        // edge across all steps.
        Text(
            "$number",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.width(22.dp),
        )
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
