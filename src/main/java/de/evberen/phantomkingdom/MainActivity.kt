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

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.evberen.phantomkingdom.ui.PhantomTheme
import de.evberen.phantomkingdom.ui.isDark

class MainActivity : ComponentActivity() {

    /**
     * Type of confirmReplace, telling a zip import apart from a folder import.
     */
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
     */
    private var phantomConflictSettings: AppSettings? = null
    /**
     * Both retry flags are reset to false on every onResume, before a new sync round starts.
     */
    private var busyRetried = false
    private var phantomBusyRetried = false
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
                    statusBarStyle = if (dark) SystemBarStyle.dark(0) else SystemBarStyle.light(0, 0),
                    navigationBarStyle = if (dark) SystemBarStyle.dark(0) else SystemBarStyle.light(0, 0),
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

}
