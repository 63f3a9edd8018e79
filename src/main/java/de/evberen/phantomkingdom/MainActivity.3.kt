/*
 * Hosts the app's main screen as a Compose activity that shows one of three screens, chosen by the
 * current tab index. Each screen gets its state as plain values read from State holders, so
 * recomposition happens when those holders change. User actions go back to the activity as
 * callbacks: some switch tabs, some only raise confirmation flags, and others call the game-data,
 * server-check, log and Play Games helpers directly.
 */
package de.evberen.phantomkingdom

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.evberen.phantomkingdom.ui.HomeScreen
import de.evberen.phantomkingdom.ui.LogScreen
import de.evberen.phantomkingdom.ui.SettingsScreen

/**
 * Owns the tab index and the dialog flags that the screen callbacks change, so a screen switches
 * views by writing these fields rather than navigating.
 */
class MainActivity : ComponentActivity() {

    // Inhalt des Hauptbildschirms: wählt je nach Tab Start, Log oder Einstellungen
    // und verbindet deren Callbacks mit der Activity.
    @Composable
    private fun AppContent(
        padding: PaddingValues,
        settings: AppSettings,
        infoState: State<GameInfo>,
        importState: State<out ImportState>,
        serverState: State<out ServerStatus>,
        logState: State<out List<LogLine>>
    ) {
        // Index 0 is Start and 1 is Log; every other value, such as the 2 written by
        // onOpenSettings, shows Settings. Remove and Restore only set confirmRemove or
        // confirmRestore instead of acting at once. The cloud status shows lastSyncText() whenever
        // cloudStatus is null.
        when (tab) {
            // =========================================================== Start
            0 -> HomeScreen(
                settings = settings,
                info = infoState.value,
                state = importState.value,
                status = serverState.value,
                padding = padding,
                onPlay = { play(settings) },
                onPickZip = { requestImport(Source.ZIP) },
                onPickFolder = { requestImport(Source.FOLDER) },
                onExport = GameData::exportSaveToDownload,
                onRemove = { confirmRemove = true },
                onCheckServer = { ServerCheck.check(settings) },
                onOpenSettings = { tab = 2 },
                gamesEnabled = PlayGamesBridge.enabled(),
                onAchievements = { PlayGamesBridge.showAchievements(this) },
                onLeaderboards = { PlayGamesBridge.showLeaderboards(this) }
            )
            // =========================================================== Log
            1 -> LogScreen(
                lines = logState.value,
                onCopy = ::copyLog,
                onClear = { AppLog.clear() },
                padding = padding
            )
            // =========================================================== Einstellungen
            else -> SettingsScreen(
                settings = settings,
                imei = imei,
                versionName = versionName(),
                onChange = ::saveSettings,
                onExportSave = { openSavePicker(false) },
                onRestoreSave = { confirmRestore = true },
                onExportPhone = { exportPhoneDialog = true },
                saveBusy = saveBusy,
                cloudSupported = PlayGamesBridge.cloudSupported(),
                cloudStatus = cloudStatus ?: lastSyncText(),
                onCloudToggle = ::setCloudEnabled,
                onCloudSync = { cloudSync(true) },
                phantomStatus = phantomStatus,
                onPhantomToggle = ::setPhantomEnabled,
                onPhantomSync = { phantomSync(true) },
                padding = padding
            )
        }
    }

    // Quelle für requestImport: ZIP-Datei oder Ordner.
    private enum class Source { ZIP, FOLDER }
}
