/*
 * Runs the app's single Compose screen together with the Android glue around it. Activity-result
 * launchers hand picked documents to save backup, phone-save handling and game-data import.
 * Compose-observable fields drive dialogs, tabs and status text. onCreate restores part of that
 * state and renders App with the stored theme. On a fresh launch only, it also logs, checks the
 * server and handles the launch intent. Every onResume re-reads identity and game data, then runs
 * cloud sync and phantom sync in that order. VIEW intents lead to a zip import, which is held in
 * pendingZip while game data already exists.
 */
package de.evberen.phantomkingdom

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import de.evberen.phantomkingdom.ui.HomeScreen
import de.evberen.phantomkingdom.ui.LogScreen
import de.evberen.phantomkingdom.ui.PhantomTheme
import de.evberen.phantomkingdom.ui.SettingsScreen
import de.evberen.phantomkingdom.ui.isDark
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Type of confirmReplace, telling a zip import apart from a folder import: the two kinds of
     * source a replace can start from. Which of the two ways files are picked; used to re-launch
     * the chosen picker after the replace-confirmation dialog.
     */
    // Quelle für requestImport: ZIP-Datei oder Ordner.
    private enum class Source { ZIP, FOLDER }

    private lateinit var store: SettingsStore
    /**
     * Assigning any of these delegated fields recomposes the UI. Only tab, phoneSave, phoneImei,
     * phoneError and exportPhoneDialog survive recreation through onSaveInstanceState; the rest
     * return to these defaults.
     */
    private var message by mutableStateOf<String?>(null)
    private var tab by mutableIntStateOf(0)
    private var confirmReplace by mutableStateOf<Source?>(null)
    private var pendingZip by mutableStateOf<Uri?>(null)
    private var confirmRemove by mutableStateOf(false)
    private var confirmRestore by mutableStateOf(false)
    private var saveBusy by mutableStateOf(false)
    private var phoneSave by mutableStateOf<ByteArray?>(null)
    private var phoneImei by mutableStateOf("")
    private var phoneError by mutableStateOf<String?>(null)
    private var exportPhoneDialog by mutableStateOf(false)
    private var imei by mutableStateOf<String?>(null)
    private var cloudConflict by mutableStateOf<CloudSync.Result.Conflict?>(null)
    private var cloudStatus by mutableStateOf<String?>(null)
    private var phantomConflict by mutableStateOf<PhantomLinkSync.Conflict?>(null)
    private var phantomStatus by mutableStateOf<String?>(null)
    /**
     * A plain field rather than Compose state, so changing it does not recompose the UI.
     * Settings the held PhantomLink conflict was synced with; kept until the user
     * chooses which side wins.
     */
    private var phantomConflictSettings: AppSettings? = null
    /**
     * Both retry flags are reset to false on every onResume, before a new sync round starts.
     * Set once the single three-second Busy retry has been scheduled; later Busy results fall
     * through and run `then`.
     */
    private var busyRetried = false
    private var phantomBusyRetried = false
    /**
     * Continuation parked when a cloud conflict dialog opens, so the flow can resume once the user
     * chooses. Run at most once by resolveCloud or continueAfterCloud, which both null it.
     */
    private var afterCloud: (() -> Unit)? = null
    private var afterPhantom: (() -> Unit)? = null

    /**
     * Launchers have to be registered before the activity is started, so they are property
     * initializers. A null uri means the user cancelled the picker, and it is ignored.
     */
    private val exportSave = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) manageSave("Save exported.") { SaveBackup.export(applicationContext, uri) }
    }
    private val restoreSave = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readSaveSelection(uri)
    }

    private val pickPhoneSalt = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readPhoneSalt(uri)
    }

    private val exportPhone = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) manageSave("Encrypted N-Gage save exported.") {
            SaveBackup.exportPhone(applicationContext, uri)
        }
    }

    private val pickZip = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) GameData.importZip(this, uri)
    }

    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) GameData.importFolder(this, uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SettingsStore.get(this)
        GameData.init(this)
        // On a fresh start the bundle is null, so each read falls back: tab 0, phoneImei "",
        // phoneSave and phoneError null, and exportPhoneDialog false because null == true is
        // false.
        tab = savedInstanceState?.getInt("tab") ?: 0
        phoneSave = savedInstanceState?.getByteArray("phoneSave")
        phoneImei = savedInstanceState?.getString("phoneImei") ?: ""
        phoneError = savedInstanceState?.getString("phoneError")
        exportPhoneDialog = savedInstanceState?.getBoolean("exportPhoneDialog") == true
        // This block is skipped on recreation, so a rotation does not log again, repeat the server
        // check or re-import the launch intent's zip.
        if (savedInstanceState == null) {
            AppLog.d("PhantomKingdom ${versionName()} started")
            // The check runs only while the status is still Unknown, so a result already obtained
            // in this process is kept.
            if (ServerCheck.state.value == ServerStatus.Unknown) {
                ServerCheck.check(store.settings.value)
            }
            handleIntent(intent)
        }
        setContent {
            // Settings are collected only while the lifecycle is at least STARTED, and every
            // change recomposes with the new theme.
            val state by store.settings.collectAsStateWithLifecycle()
            val dark = isDark(state.theme)
            // Apply system-bar styles matching the theme whenever it changes.
            DisposableEffect(dark) {
                enableEdgeToEdge(
                    statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
                onDispose { }
            }
            PhantomTheme(dark) {
                App(state)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        PlayGamesBridge.initialize(this)
        // The IMEI is re-read on every resume, since it may change while the activity is in the
        // background.
        imei = Identity.imei(this)
        GameData.refresh(this)
        busyRetried = false
        phantomBusyRetried = false
        // phantomSync is passed as the completion callback, so it starts only after cloudSync.
        cloudSync(false, true) { phantomSync(false, true) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onCreate.
        outState.putInt("tab", tab)
        outState.putByteArray("phoneSave", phoneSave)
        outState.putString("phoneImei", phoneImei)
        outState.putString("phoneError", phoneError)
        outState.putBoolean("exportPhoneDialog", exportPhoneDialog)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Only ACTION_VIEW intents that carry data pass; any other intent returns here.
        val uri = intent?.data?.takeIf { intent.action == Intent.ACTION_VIEW } ?: return
        // Switches to the first tab so the user sees the import or its message.
        tab = 0
        if (GameData.busy) { message = "An import is already running."; return }
        if (GameData.info.value != null) { pendingZip = uri; return } // game data already present: defer until the user decides
        GameData.importZip(this, uri)
    }

    /*
     * Hosts the app's root Compose screen. App collects the game-data, import, server-check and log
     * flows as lifecycle-aware state and passes them, with the settings, into AppContent inside a
     * Scaffold. A bottom navigation bar writes the selected index into tab. Pending message text is
     * shown as a snackbar and then cleared. Dialogs are composed after the Scaffold so they draw above
     * it.
     */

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
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                            ),
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            AppContent(padding, settings, info, importState, serverCheck, log)
        }

        // Modals live at the root, after the scaffold.
        Dialogs()
    }

    /*
     * Hosts the app's main screen as a Compose activity that shows one of three screens, chosen by the
     * current tab index. Each screen gets its state as plain values read from State holders, so
     * recomposition happens when those holders change. User actions go back to the activity as
     * callbacks: some switch tabs, some only raise confirmation flags, and others call the game-data,
     * server-check, log and Play Games helpers directly.
     */
    // Inhalt des Hauptbildschirms: wählt je nach Tab Start, Log oder Einstellungen
    // und verbindet deren Callbacks mit der Activity.
    @Composable
    private fun AppContent(
        padding: PaddingValues,
        settings: AppSettings,
        info: GameInfo?,
        importState: ImportState,
        serverState: ServerStatus,
        logState: List<LogLine>
    ) {
        // Index 0 is Start and 1 is Log; every other value, such as the 2 written by
        // onOpenSettings, shows Settings. Remove and Restore only set confirmRemove or
        // confirmRestore instead of acting at once. The cloud status shows lastSyncText() whenever
        // cloudStatus is null.
        when (tab) {
            // =========================================================== Start
            0 -> HomeScreen(
                settings = settings,
                info = info,
                importState = importState,
                server = serverState,
                contentPadding = padding,
                onPlay = { play(settings) },
                onImportZip = { requestImport(Source.ZIP) },
                onImportFolder = { requestImport(Source.FOLDER) },
                onCancelImport = CancelGameDataAction(GameData),
                onRemoveData = { confirmRemove = true },
                onTestServer = { ServerCheck.check(settings) },
                onServerSettings = { tab = 2 },
                showGooglePlayGames = PlayGamesBridge.enabled(),
                onAchievements = { PlayGamesBridge.showAchievements(this) },
                onLeaderboards = { PlayGamesBridge.showLeaderboards(this) }
            )
            // =========================================================== Log
            1 -> LogScreen(
                lines = logState,
                onShare = ShareLogAction(this),
                onClear = ClearAppLogAction(AppLog),
                contentPadding = padding
            )
            // =========================================================== Einstellungen
            else -> SettingsScreen(
                settings = settings,
                imei = imei,
                versionName = versionName(),
                onChange = UpdateSettingsAction(this),
                onExportSave = { openSavePicker(false) },
                onRestoreSave = { confirmRestore = true },
                onExportPhone = { exportPhoneDialog = true },
                busy = saveBusy,
                showCloudSave = PlayGamesBridge.cloudSupported(),
                cloudStatus = cloudStatus ?: lastSyncText(),
                onCloudSave = SetCloudSaveAction(this),
                onCloudSyncNow = { cloudSync(true) },
                phantomLinkStatus = phantomStatus,
                onPhantomLinkSave = SetPhantomLinkSaveAction(this),
                onPhantomLinkSyncNow = { phantomSync(true) },
                contentPadding = padding
            )
        }
    }

    /*
     * Shows the activity's confirmation dialogs for replacing game data, restoring and exporting
     * saves, importing an N-Gage save and for settling sync conflicts. Each dialog appears only while
     * its pending value is non-null or true. Every button and every dismiss request first clears that
     * value, so the dialog closes whatever the following action does. If several values are pending
     * at once, all their dialogs are emitted in the order written.
     */
    @Composable
    private fun Dialogs() {
        val source = confirmReplace
        val zip = pendingZip
        // Either pending value opens the same replace warning. On confirm a pending zip takes
        // precedence: it is imported directly, and the picker is launched only when no zip is set.
        if (source != null || zip != null) {
            AlertDialog(
                onDismissRequest = { confirmReplace = null; pendingZip = null },
                title = ComposableSingletonsMainActivityKt.replaceDataTitle,
                text = ComposableSingletonsMainActivityKt.replaceDataText,
                confirmButton = { TextButton(onClick = {
                    confirmReplace = null; pendingZip = null
                    if (zip != null) GameData.importZip(this, zip) else if (source != null) launchPicker(source)
                }) { ComposableSingletonsMainActivityKt.replaceDataConfirmLabel(this) } },
                dismissButton = { TextButton(onClick = { confirmReplace = null; pendingZip = null }) {
                    ComposableSingletonsMainActivityKt.replaceDataCancelLabel(this)
                } }
            )
        }
        // The restore picker opens only from the confirm button; dismissing or cancelling just
        // resets the flag.
        if (confirmRestore) {
            AlertDialog(
                onDismissRequest = { confirmRestore = false },
                title = ComposableSingletonsMainActivityKt.restoreSaveTitle,
                text = ComposableSingletonsMainActivityKt.restoreSaveText,
                confirmButton = { ConfirmRestoreButton() },
                dismissButton = { CancelRestoreButton() }
            )
        }
        if (exportPhoneDialog) {
            AlertDialog(
                onDismissRequest = ::dismissExportPhoneDialog,
                title = ComposableSingletonsMainActivityKt.exportTitle,
                text = { ZipInstructions() },
                confirmButton = { PhoneSaveStepButton() },
                dismissButton = { CloseExportButton() }
            )
        }
        // The let block runs only while a phone save is pending, and the save's size chooses
        // between two dialogs: a save without its salt file asks for 101fd3dd.ini first, a salted
        // one for the IMEI it was encrypted with.
        phoneSave?.let { phoneSave ->
            if (phoneSave.size == PhoneSave.PHONE_FILE_SIZE) {
                AlertDialog(
                    onDismissRequest = ::clearPhoneSaveIfIdle,
                    title = ComposableSingletonsMainActivityKt.saltFileTitle,
                    text = { OriginalSaveNote() },
                    confirmButton = { ReselectOriginalButton() },
                    dismissButton = { ClearPhoneSaveButton() }
                )
            } else {
                AlertDialog(
                    onDismissRequest = ::clearPhoneEntryIfIdle,
                    title = ComposableSingletonsMainActivityKt.ngageSaveDetectedTitle,
                    text = { PhoneImeiField() },
                    confirmButton = { TextButton(onClick = ImportPhoneSaveAction(this), enabled = !saveBusy) {
                        ComposableSingletonsMainActivityKt.ngageSaveImportLabel(this)
                    } },
                    dismissButton = { dialogPhoneClearButton(this) }
                )
            }
        }
        cloudConflict?.let { c ->
            AlertDialog(
                onDismissRequest = { cloudDismiss(this) },
                title = ComposableSingletonsMainActivityKt.cloudConflictTitle,
                text = { cloudConflictText(this, c) },
                confirmButton = { cloudResolveButtons(this) },
                dismissButton = { cloudKeepButton(this) }
            )
        }
        phantomConflict?.let { c ->
            AlertDialog(
                onDismissRequest = CancelPhantomConflictAction(this),
                title = ComposableSingletonsMainActivityKt.phantomLinkConflictTitle,
                text = { phantomConflictText(this, c) },
                confirmButton = { phantomResolveButtons(this) },
                dismissButton = { TextButton(onClick = CancelPhantomConflictSecondAction(this)) {
                    ComposableSingletonsMainActivityKt.phantomLinkConflictNotNowLabel(this)
                } }
            )
        }
        // Removal happens only through this confirm button. Dismissing or cancelling only clears
        // the flag.
        if (confirmRemove) {
            AlertDialog(
                onDismissRequest = { confirmRemove = false },
                title = ComposableSingletonsMainActivityKt.removeDataTitle,
                text = ComposableSingletonsMainActivityKt.removeDataText,
                confirmButton = { TextButton(onClick = { confirmRemove = false; GameData.remove(this) }) {
                    ComposableSingletonsMainActivityKt.removeDataConfirmLabel(this)
                } },
                dismissButton = { TextButton(onClick = { confirmRemove = false }) {
                    ComposableSingletonsMainActivityKt.removeDataCancelLabel(this)
                } }
            )
        }
    }

    /*
     * Compose pieces of the activity's save-management UI: a restore confirmation, instructions for
     * exporting a save to a phone, and entry of a phone save's IMEI for import. They share state
     * fields on the activity (confirmRestore, exportPhoneDialog, phoneSave, phoneImei, phoneError,
     * saveBusy), and composables reading those fields redraw when click handlers change them. saveBusy
     * gates every clearing or reselecting action, so phone-save state stays put while it is true.
     */
    /**
     * Confirms the restore: closes the confirmation dialog and opens the save
     * picker in restore mode.
     */
    @Composable
    private fun ConfirmRestoreButton() {
        TextButton(onClick = {
            confirmRestore = false
            openSavePicker(true)
        }) { ComposableSingletonsMainActivityKt.restoreSaveConfirmLabel(this) }
    }

    @Composable
    private fun CancelRestoreButton() {
        TextButton(onClick = { confirmRestore = false }) { ComposableSingletonsMainActivityKt.restoreSaveCancelLabel(this) }
    }

    private fun dismissExportPhoneDialog() {
        exportPhoneDialog = false
    }

    @Composable
    private fun ZipInstructions() {
        // imei is read once into a local, so the null check and the text use the same value; null
        // shows "not available".
        val id = imei
        Text(
            "The ZIP contains save.dat and 101fd3dd.ini. Copy them to the " +
                "phone's System/Apps/6RAH and System/Shareddata folders " +
                "respectively. The phone's IMEI must match the app's N-Gage ID. " +
                "Close the game first. Current ID: ${id ?: "not available"}.",
        )
    }

    @Composable
    private fun PhoneSaveStepButton() {
        // Passes choosePhoneExport as a function value, so the click runs it with no dialog state
        // change here.
        TextButton(onClick = ChoosePhoneExportAction(this)) { ComposableSingletonsMainActivityKt.exportConfirmLabel(this) }
    }

    @Composable
    private fun CloseExportButton() {
        TextButton(onClick = { exportPhoneDialog = false }) { ComposableSingletonsMainActivityKt.exportCancelLabel(this) }
    }

    /**
     * Does nothing while saveBusy is true, like clearPhoneEntryIfIdle, which also empties the
     * typed IMEI.
     */
    private fun clearPhoneSaveIfIdle() {
        if (!saveBusy) {
            phoneSave = null
            phoneError = null
        }
    }

    /**
     * Explains that the original save needs its matching ini file, followed by
     * the current error message, if any.
     */
    @Composable
    private fun OriginalSaveNote() {
        // orEmpty turns a null phoneError into an empty string, so no message follows the
        // sentence.
        Text(
            "The original save needs the matching 101fd3dd.ini file from the " +
                "phone's C:\\System\\Shareddata folder. ${phoneError.orEmpty()}",
        )
    }

    @Composable
    private fun ReselectOriginalButton() {
        // Disabled while saveBusy, matching the idle checks in the clear helpers.
        TextButton(onClick = ChoosePhoneSaltAction(this), enabled = !saveBusy) {
            ComposableSingletonsMainActivityKt.saltFileConfirmLabel(this)
        }
    }

    @Composable
    private fun ClearPhoneSaveButton() {
        TextButton(onClick = {
            phoneSave = null
            phoneError = null
        }, enabled = !saveBusy) { ComposableSingletonsMainActivityKt.saltFileCancelLabel(this) }
    }

    private fun clearPhoneEntryIfIdle() {
        if (!saveBusy) {
            phoneSave = null
            phoneImei = ""
            phoneError = null
        }
    }

    @Composable
    private fun PhoneImeiField() {
        Column {
            Text(
                "Enter the 15-digit IMEI of the N-Gage that created this save. " +
                    "Import replaces your current save and N-Gage ID.",
            )
            val value = phoneImei
            // Typing "35-1234 56" stores "35123456", and pasting 17 digits keeps the first 15. Any
            // edit nulls phoneError, which removes the error outline and supporting text, since
            // both read that field. The number keyboard is only a hint, so the filter still
            // enforces digits.
            OutlinedTextField(
                value = value,
                onValueChange = {
                    // Keep only ASCII digits, at most 15 of them.
                    phoneImei = it.filter { c -> c in '0'..'9' }.take(15)
                    phoneError = null
                },
                label = ComposableSingletonsMainActivityKt.originalImeiLabel,
                singleLine = true,
                isError = phoneError != null,
                supportingText = { phoneError?.let { msg -> Text(msg) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
    }

    /*
     * Builds the pieces of the save-conflict dialogs for the cloud and for PhantomLink, plus the login
     * and clear buttons. Each conflict text shows both saves, using describe for the phone side. Its
     * buttons call resolveCloud or resolvePhantom, where true keeps this phone's save. Leaving the
     * cloud conflict clears cloudConflict first and then calls continueAfterCloud.
     */
    /**
     * Composable dialog pieces for save conflicts with the cloud and with
     * PhantomLink, and the actions behind their buttons.
     */
    @Composable
    private fun dialogLogInButton(activity: MainActivity) {
        // Logging in is the interactive cloud sync, which signs in to Play Games. The button is
        // disabled while saveBusy is set so a login cannot start during a save operation.
        TextButton(onClick = { activity.cloudSync(interactive = true) }, enabled = !activity.saveBusy) { Text("Log in") }
    }
    @Composable
    private fun dialogPhoneClearButton(activity: MainActivity) {
        // Clears the phone save, its IMEI and any error in one step, so no old
        // error stays next to an empty save. The button is disabled while
        // saveBusy is set.
        TextButton(onClick = { activity.phoneSave = null; activity.phoneImei = ""; activity.phoneError = null }, enabled = !activity.saveBusy) { Text("Clear") }
    }

    @Composable
    private fun cloudConflictText(activity: MainActivity, conflict: CloudSync.Result.Conflict) {
        Text("This phone and your cloud save both changed since the last sync.\n\nThis phone: ${activity.describe(conflict.local)}\n\nCloud: ${activity.describe(conflict.cloud)}\n\nThe other save is replaced, together with its N-Gage ID. A replaced save of this phone is kept as a backup on the phone.")
    }

    @Composable
    private fun cloudResolveButtons(activity: MainActivity) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The argument picks the winner: false takes the cloud save and true takes
            // this phone's save.
            TextButton(onClick = { activity.resolveCloud(false) }) { Text("Use cloud save") }
            TextButton(onClick = { activity.resolveCloud(true) }) { Text("Use this phone save") }
        }
    }
    /**
     * Does the same two steps as the Keep this phone button, in the same order.
     */
    private fun cloudDismiss(activity: MainActivity) { activity.cloudConflict = null; activity.continueAfterCloud() }
    @Composable
    private fun cloudKeepButton(activity: MainActivity) {
        TextButton(onClick = { activity.cloudConflict = null; activity.continueAfterCloud() }) { Text("Keep this phone") }
    }

    @Composable
    private fun phantomConflictText(activity: MainActivity, conflict: PhantomLinkSync.Conflict) {
        val local = activity.describe(conflict.local)
        // ifBlank also catches names made only of spaces. A name of "  " with 12 points
        // and 3 loot shows as "Kingdom, 12 points, 3 loot".
        val remote = conflict.remote.name.ifBlank { "Kingdom" }
        Text("This phone and PhantomLink both changed.\n\nThis phone: $local\n\nPhantomLink: $remote, ${conflict.remote.points} points, ${conflict.remote.loot} loot\n\nThe other save and its N-Gage ID will be replaced; the previous phone save is backed up.")
    }

    @Composable
    private fun phantomResolveButtons(activity: MainActivity) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The named local flag picks the winner: false takes PhantomLink's save
            // and true takes this phone's save.
            TextButton(onClick = { activity.resolvePhantom(local = false) }) { Text("Use PhantomLink save") }
            TextButton(onClick = { activity.resolvePhantom(local = true) }) { Text("Use this phone save") }
        }
    }

    /*
     * Runs the user's import and export flows: it applies settings changes, opens the system document
     * pickers and reads the save or salt file that was chosen. Each picker is opened through its
     * ActivityResultLauncher. readSaveSelection and readPhoneSalt take the chosen Uri, read it on the
     * IO dispatcher and then update the screen state on the main thread. A shared save-busy flag
     * blocks save picking and reading while another save operation is running. A salt file can only be
     * applied once a phone save has been loaded.
     */
    internal fun updateSettings(transform: (AppSettings) -> AppSettings) {
        // The snapshot must be taken before update, so that ServerCheck.reset runs only when
        // effectiveHost really changes and not after every settings edit.
        val before = store.settings.value
        store.update(transform)
        if (before.effectiveHost != store.settings.value.effectiveHost) ServerCheck.reset()
    }

    private fun requestImport(source: Source) {
        // Requests are ignored while GameData is busy. When data is already loaded, the
        // confirmation dialog receives the Source so it can open the same picker later.
        if (GameData.busy) return
        if (GameData.info.value != null) confirmReplace = source
        else launchPicker(source)
    }

    private fun launchPicker(source: Source) {
        try {
            when (source) {
                // These three MIME types let the picker offer ZIP files under any of these type
                // labels.
                Source.ZIP -> pickZip.launch(
                    arrayOf("application/zip",
                            "application/x-zip-compressed",
                            "application/octet-stream"))
                Source.FOLDER -> pickFolder.launch(null)
            }
        } catch (e: ActivityNotFoundException) {
            message = "No file picker is available on this device."
        }
    }

    /**
     * A restore accepts any file type because the bytes are classified after reading. An export
     * only suggests a file name.
     */
    private fun openSavePicker(restore: Boolean) {
        if (saveBusy) return
        try {
            if (restore) restoreSave.launch(arrayOf("*/*"))
            else exportSave.launch("phantomkingdom-save.zip")
        } catch (e: ActivityNotFoundException) {
            message = "No file picker is available on this device."
        }
    }

    internal fun choosePhoneExport() {
        try {
            // The dialog is closed before the launch, so it is dismissed even if no picker exists.
            exportPhoneDialog = false
            exportPhone.launch("ngage-save.zip")
        } catch (e: ActivityNotFoundException) {
            message = "No file picker is available on this device."
        }
    }

    private fun readSaveSelection(uri: Uri) {
        if (saveBusy) return
        // The flag is set before the coroutine starts, so a second call made straight after this
        // one returns early.
        saveBusy = true
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { readSaveSelectionData(uri) }
                // A ZIP is restored as a full archive. A phone save is kept for the phone-save
                // flow with its IMEI and error cleared. Any other bytes still go to
                // restoreSaveSelection. For example, a 10584-byte file that fails isPhoneSave and is
                // not a plain save is still treated as a phone save.
                if (SaveArchive.isZip(bytes)) {
                    withContext(Dispatchers.IO) { restoreSaveSelection(bytes) }
                    imei = Identity.imei(this@MainActivity)
                    message = "Save and N-Gage ID restored."
                    AppLog.i("Save and N-Gage ID restored.")
                } else if (PhoneSave.isPhoneSave(bytes) || (bytes.size == PhoneSave.PHONE_FILE_SIZE && !SaveArchive.isPlainSave(bytes))) {
                    phoneSave = bytes
                    phoneImei = ""
                    phoneError = null
                } else {
                    withContext(Dispatchers.IO) { restoreSaveSelection(bytes) }
                    imei = Identity.imei(this@MainActivity)
                    message = "Save and N-Gage ID restored."
                    AppLog.i("Save and N-Gage ID restored.")
                }
            } catch (e: IOException) {
                reportSaveError(e)
            } catch (e: SecurityException) {
                // Access denial is logged and shown with its own message, separately from I/O
                // errors.
                AppLog.e("Save backup access denied: ${e.message}")
                message = "Save backup failed: access to the selected file was denied."
            } finally {
                // finally clears the flag on success, on a caught error and on any other
                // exception.
                saveBusy = false
            }
        }
    }

    internal fun choosePhoneSalt() {
        // Errors are reported through the phone error state, not the general message.
        try { pickPhoneSalt.launch(arrayOf("*/*")) }
        catch (e: ActivityNotFoundException) { phoneError = "No file picker is available on this device." }
    }

    private fun readPhoneSalt(uri: Uri) {
        // Without a loaded phone save the chosen salt file is ignored.
        val current = phoneSave ?: return
        if (saveBusy) return
        saveBusy = true
        lifecycleScope.launch {
            try {
                // readPhoneSaltBlock works from the current phone save, and its result replaces that
                // save.
                val ready = withContext(Dispatchers.IO) { readPhoneSaltBlock(current, uri) }
                phoneSave = ready; phoneError = null
            } catch (e: IOException) {
                // When the exception has no message, a fixed fallback text is shown.
                phoneError = e.message ?: "Could not read the salt file."
                AppLog.e("N-Gage salt import failed: ${e.message}")
            } catch (e: SecurityException) {
                phoneError = "Access to the selected salt file was denied."
                AppLog.e("N-Gage salt import access denied: ${e.message}")
            } finally { saveBusy = false }
        }
    }

    /*
     * Drives phone-save import, save backup, cloud sync and game launch from the activity, with every
     * blocking save or cloud step serialized through the shared saveBusy flag. Each operation checks
     * and sets that flag on the main thread, does its IO on Dispatchers.IO inside lifecycleScope, and
     * clears the flag in finally before it reports through message, phoneError or cloud status. play
     * chains pending-restore recovery, or a cloud sync, then phantomSync, then launchGame, passing
     * each later step as a continuation.
     */
    /** Imports the save and ID taken from an N-Gage phone, under the shared busy lock. */
    internal fun importPhoneSave() {
        // Captured into locals before launching, so the coroutine imports these values even if the
        // fields change meanwhile.
        val contributedSave = phoneSave ?: return
        val contributedImei = phoneImei
        if (saveBusy) return
        saveBusy = true
        lifecycleScope.launch {
            try {
                // Blocking file IO, so keep it off the main thread.
                withContext(Dispatchers.IO) {
                    restorePhoneSave(contributedSave, contributedImei)
                }
                // Phone fields are cleared only on success, so a failed import leaves them in
                // place for a retry.
                phoneSave = null
                phoneImei = ""
                phoneError = null
                imei = Identity.imei(this@MainActivity)
                message = "N-Gage save and ID imported."
                AppLog.i("N-Gage save and ID imported.")
            } catch (error: IOException) {
                AppLog.e("N-Gage save import failed: ${error.message}")
                // While SaveBackup.hasPending still reports an unfinished restore, the user is
                // warned not to uninstall; otherwise the error text, or a fallback when it is
                // null, is shown.
                phoneError =
                    if (SaveBackup.hasPending(this@MainActivity)) {
                        "Restore incomplete: ${error.message}. Close the game and retry before uninstalling."
                    } else {
                        error.message ?: "Could not import save."
                    }
            } finally {
                saveBusy = false
            }
        }
    }

    /**
     * Same pending-restore check as importPhoneSave, but the result goes to message rather than
     * phoneError.
     */
    private fun reportSaveError(error: IOException) {
        AppLog.e("Save backup failed: ${error.message}")
        message =
            if (SaveBackup.hasPending(this)) {
                "Restore incomplete: ${error.message}. Close the game and retry before uninstalling."
            } else {
                "Save backup failed: ${error.message}"
            }
    }

    /** Runs a blocking save operation off the main thread under the shared busy lock. */
    private fun manageSave(success: String, action: () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (saveBusy) return
        saveBusy = true
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    action()
                }
                // imei is re-read after each successful action so the shown ID matches what is now
                // stored.
                imei = Identity.imei(this@MainActivity)
                message = success
                AppLog.i(success)
            } catch (error: IOException) {
                reportSaveError(error)
            } catch (error: SecurityException) {
                AppLog.e("Save backup access denied: ${error.message}")
                message = "Save backup failed: access to the selected file was denied."
            } finally {
                saveBusy = false
            }
        }
    }

    private fun play(settings: AppSettings) {
        // A save operation is still running, so launching now would race it.
        if (saveBusy) {
            message = "Wait for save backup to finish."
            return
        }
        // An interrupted restore is recovered instead of launching, and the user must start the
        // game again.
        if (SaveBackup.hasPending(this)) {
            manageSave("Interrupted save restore completed. Start the game again.") {
                SaveBackup.recover(applicationContext)
            }
            return
        }
        // Sync the cloud save, then the phantom save, before launching.
        cloudSync(interactive = false) {
            phantomSync(interactive = false) {
                // Settings are read again after both syncs, so a change made while syncing is
                // used.
                launchGame(store.settings.value)
            }
        }
    }

    private fun launchGame(settings: AppSettings) {
        when (val result = GameLauncher.launch(this, settings)) {
            GameLauncher.Result.Started -> {}
            GameLauncher.Result.NoData -> message = "Import the game data first."
            is GameLauncher.Result.Failed -> message = result.message
        }
    }

    /** Turns cloud save on and syncs, or turns it off and forgets the cloud sync state. */
    internal fun setCloudSave(on: Boolean) {
        updateSettings { it.copy(cloudSave = on) }
        if (on) cloudSync(interactive = true) else {
            CloudSync.forget(applicationContext)
            cloudStatus = null
        }
    }

    /**
     * Syncs against the Play Games cloud library when cloud save is on and supported. When [then] is given it runs
     * after the sync, or right away when cloud save is off or unsupported; a busy save drops it.
     */
    private fun cloudSync(interactive: Boolean, retryBusy: Boolean = false, then: (() -> Unit)? = null) {
        if (store.settings.value.cloudSave && PlayGamesBridge.cloudSupported()) {
            if (!saveBusy) {
                saveBusy = true
                lifecycleScope.launch {
                    val result =
                        try {
                            withContext(Dispatchers.IO) { CloudSync.sync(this@MainActivity, interactive) }
                        } finally {
                            saveBusy = false
                        }
                    onCloudResult(result, interactive, then, retryBusy)
                }
                return
            }
            // When busy, the continuation is dropped, and only a caller that supplied one is told
            // to wait.
            if (then != null) {
                message = "Wait for the cloud save to finish."
            }
        } else {
            then?.invoke()
        }
    }

    /** Settles a cloud conflict by keeping the local or the cloud save, then runs the pending continuation. */
    private fun resolveCloud(keepLocal: Boolean) {
        // The conflict is cleared even when the busy check returns early, and afterCloud then
        // stays set.
        cloudConflict = null
        if (saveBusy) return
        saveBusy = true
        lifecycleScope.launch {
            val result =
                try {
                    withContext(Dispatchers.IO) { resolveCloudResult(this@MainActivity, keepLocal) }
                } finally {
                    saveBusy = false
                }
            onCloudResult(result, true, afterCloud, false)
            // Nulled once onCloudResult has taken it.
            afterCloud = null
        }
    }

    private fun continueAfterCloud() {
        // Copied and nulled before invoking, so a continuation that sets a new afterCloud keeps
        // it.
        val afterCloud = this.afterCloud
        this.afterCloud = null
        afterCloud?.invoke()
    }

    /*
     * Runs two save-sync flows from the activity: a cloud save and a PhantomLink save. Each one turns
     * a sync result into a status string, and into a user message when the user is present. A
     * follow-up action `then` is held while a conflict dialog waits for the user's choice. A Busy
     * result is retried once after three seconds. The `saveBusy` flag keeps PhantomLink syncs from
     * overlapping. Small helpers format sync times and save summaries, share the app log and read the
     * version name.
     */
    /**
     * Maps a cloud result to status and message, then runs `then` at the end. It skips `then` only
     * when it schedules a retry or holds a conflict.
     */
    private fun onCloudResult(result: CloudSync.Result, interactive: Boolean, then: (() -> Unit)?, retryBusy: Boolean) {
        when (result) {
            is CloudSync.Result.Downloaded -> { imei = Identity.imei(this); message = "Cloud save restored."; cloudStatus = null }
            is CloudSync.Result.Uploaded, CloudSync.Result.InSync -> cloudStatus = null
            is CloudSync.Result.NotSignedIn -> {
                cloudStatus = "Not signed in to Play Games."
                if (interactive) message = "Sign in to Play Games to use cloud save."
            }
            is CloudSync.Result.Busy -> {
                cloudStatus = "Waiting: the game is still running."
                // Retries only when the caller asked for it or nothing is waiting. For example,
                // with retryBusy true, the first Busy schedules cloudSync 3000 ms later and
                // returns without running `then`; a second Busy runs `then` at once.
                if (retryBusy || then == null) {
                    // Retry once after a short grace, in case the game has finished writing by then.
                    if (!busyRetried) {
                        busyRetried = true
                        lifecycleScope.launch { delay(3000); cloudSync(interactive = false, retryBusy = retryBusy, then = then) }
                        return
                    }
                    // Already retried: fall through so `then` runs and the user continues.
                }
            }
            is CloudSync.Result.Failed -> {
                cloudStatus = "Last attempt failed: ${result.message}"
                // A message is shown only when the user started the sync or an action is waiting
                // on it.
                if (interactive || then != null) message = "Cloud save: ${result.message}"
            }
            is CloudSync.Result.Conflict -> {
                cloudConflict = result
                afterCloud = then
                return // modal is up; the user's choice drives what's next
            }
            CloudSync.Result.Disabled -> {}
        }
        then?.invoke()
    }

    /** Settings → PhantomLink save switch. Turning it on shows a hint; turning it off clears the status. */
    internal fun setPhantomLinkSave(on: Boolean) {
        updateSettings { it.copy(phantomLinkSave = on) }
        phantomStatus = if (on) "Enter your server's HTTPS sync origin, then tap Sync now." else null
    }

    private fun phantomSync(interactive: Boolean, retryBusy: Boolean = false, then: (() -> Unit)? = null) {
        val s = store.settings.value
        // With the switch off, nothing syncs and `then` runs at once.
        if (!s.phantomLinkSave) return then?.invoke() ?: Unit
        // A conflict modal is up or another sync is already running: don't stack a
        // second one. Callers without `then` just return; callers with one ask the
        // user to wait for the running sync first.
        if (saveBusy || phantomConflict != null) { if (then != null) message = "Wait for save sync to finish."; return }
        // Set on the main thread before launching, so a second call sees it right away. The
        // finally block clears it even if the sync throws, though a throw also skips
        // onPhantomResult.
        saveBusy = true
        lifecycleScope.launch {
            val r = try {
                // Syncs against the snapshot `s` taken before launch, so any conflict is tied to
                // exactly those settings.
                withContext(Dispatchers.IO) { phantomSyncResult(s) }
            } finally {
                saveBusy = false
            }
            // Retries at most once and only when the caller asked. The retry runs
            // non-interactively after 3000 ms and carries `then` along.
            if (r == PhantomLinkSync.Result.Busy && retryBusy && !phantomBusyRetried) {
                phantomBusyRetried = true
                phantomStatus = "Waiting: the game is still running."
                delay(3000)
                phantomSync(interactive = false, retryBusy = true, then = then)
                return@launch
            }
            onPhantomResult(r, s, interactive, then)
        }
    }

    /**
     * Clears all held conflict state before the settings check, so a stale conflict is dropped
     * whichever branch runs.
     */
    private fun resolvePhantom(local: Boolean) {
        val conflict = phantomConflict ?: return
        val s = phantomConflictSettings ?: return
        phantomConflict = null
        phantomConflictSettings = null
        val then = afterPhantom
        afterPhantom = null
        // The conflict belongs to the settings it was synced with; if they changed
        // since, don't resolve it and ask for a fresh sync instead.
        if (store.settings.value != s) {
            phantomStatus = "Settings changed; sync again."
            message = phantomStatus
            return
        }
        saveBusy = true
        lifecycleScope.launch {
            val r = try {
                withContext(Dispatchers.IO) { resolvePhantomResult(this@MainActivity, s, conflict, local) }
            } finally {
                saveBusy = false
            }
            // Always interactive here, because the user's own choice triggered this request.
            onPhantomResult(r, s, interactive = true, then = then)
        }
    }

    /** User closed the conflict dialog without choosing: drop the flow, show status. */
    internal fun cancelPhantomConflict() {
        phantomConflict = null
        phantomConflictSettings = null
        afterPhantom = null
        phantomStatus = "Save conflict not resolved."
    }

    /**
     * Only NeedsChoice defers `then`; every other result updates the status and then runs `then`.
     */
    private fun onPhantomResult(
        result: PhantomLinkSync.Result,
        sentFor: AppSettings,
        interactive: Boolean,
        then: (() -> Unit)?,
    ) {
        when (result) {
            is PhantomLinkSync.Result.NeedsChoice -> {
                phantomConflict = result.conflict
                phantomConflictSettings = sentFor
                afterPhantom = then
                return // modal is up; the user's choice drives what's next
            }
            is PhantomLinkSync.Result.Downloaded -> {
                imei = Identity.imei(this)
                phantomStatus = "Save restored from PhantomLink."
            }
            is PhantomLinkSync.Result.Uploaded -> phantomStatus = "Save uploaded to PhantomLink."
            is PhantomLinkSync.Result.InSync -> phantomStatus = "Save is in sync."
            is PhantomLinkSync.Result.Busy -> phantomStatus = "Waiting: the game is still running."
            is PhantomLinkSync.Result.Failed -> phantomStatus = "Sync failed: ${result.message}"
        }
        // Only Failed or Busy results become a message, and only when a user or a waiting action
        // can see it.
        if ((interactive || then != null) && (result is PhantomLinkSync.Result.Failed || result is PhantomLinkSync.Result.Busy)) {
            message = phantomStatus
        }
        then?.invoke()
    }


    private fun lastSyncText(): String {
        val last = CloudSync.lastSync(this)
        // A stored value of 0 means no sync has been recorded.
        return if (last == 0L) "Not synced yet." else "Last synced ${formatTime(last)}."
    }

    private fun describe(s: SaveSummary): String {
        // A blank save name is shown as "Kingdom".
        val name = s.name.ifBlank { "Kingdom" }
        val points = s.points
        val loot = s.loot
        val saved = formatTime(s.modified)
        return "$name, $points points, $loot loot, saved $saved"
    }

    /**
     * Formats epoch milliseconds as a medium date and short time in the device's default locale.
     */
    private fun formatTime(ms: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

    /**
     * Sends the whole in-memory log as plain text through a system chooser, so the user picks the
     * target app.
     */
    internal fun shareLog() {
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "PhantomKingdom log")
            putExtra(Intent.EXTRA_TEXT, AppLog.text())
        }
        startActivity(Intent.createChooser(share, "Share log"))
    }

    /**
     * Any failure, or a null versionName, yields an empty string instead of throwing.
     */
    private fun versionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (_: Throwable) {
        null
    }.orEmpty()
}
