package de.evberen.phantomkingdom

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Settings, server test, Log and save backup jobs of MainActivity. */
class SettingsTest : AppTest() {
    private val stored get() = SettingsStore.get(context).settings.value

    @Test
    fun settingsAreStoredAndBecomeTheGameArguments() {
        launch()
        click("Settings")
        type("Host", "bad..host")
        text("Enter an IP address or a host name").assertExists()
        assertEquals("localhost", stored.serverHost)
        type("Host", "arena.lan")
        assertEquals("arena.lan", stored.serverHost)
        click("Use default host")
        assertEquals(DEFAULT_SERVER_HOST, stored.serverHost)
        type("User name", "ruby 1")
        type("Password", " pw")
        toggle("Smooth rendering")
        toggle("Vibrate on touch")
        click("Dark")
        val settings = stored
        assertEquals(AppSettings(DEFAULT_SERVER_HOST, "ruby1", " pw", haptics = false, smooth = false, theme = ThemeMode.DARK), settings)
        assertEquals(settings, SettingsStore(context.getSharedPreferences("settings", Context.MODE_PRIVATE)).settings.value)
        assertEquals(
            listOf("--data", "/d", "--arena-host", DEFAULT_SERVER_HOST, "--arena-user", "ruby1", "--arena-pass", " pw", "--no-haptics"),
            GameLauncher.arguments(settings, GameInfo(1, 1, "s", 1, "/d")),
        )
    }

    @Test
    fun serverTestReportsReachableOrWhyNotAndAHostChangeResetsIt() {
        server // the stand-in listens on this machine's Arena port
        launch()
        waitFor("localhost:80 reachable (")
        click("Settings")
        type("Host", "127.0.0.2")
        assertEquals(ServerStatus.Unknown, ServerCheck.state.value)
        tab("Game")
        val seen = mutableListOf<ServerStatus>()
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { ServerCheck.state.collect { seen += it } } }
        click("Test")
        waitFor("127.0.0.2:80: Connection refused")
        watch.cancel()
        assertTrue(ServerStatus.Checking("127.0.0.2:80") in seen)
    }

    @Test
    fun logTabColoursByLevelSharesAndClears() {
        launch()
        AppLog.e("broken")
        AppLog.w("careful")
        click("Log")
        assertEquals(Color(0xFFD32F2F), colour("broken"))
        assertEquals(Color(0xFFE09A00), colour("careful"))
        click(compose.onNodeWithContentDescription("share log"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("broken"))
        click(compose.onNodeWithContentDescription("clear log"))
        text("Nothing logged yet").assertExists()
    }

    private fun colour(line: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(line).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun backupExportsRestoresAndRefusesAFileOfAWrongSize() {
        localSave()
        launch()
        click("Settings")
        click("Export backup")
        val backup = file("backup.zip", byteArrayOf())
        pick(backup)
        waitFor("Save exported.")
        assertEquals(listOf("save.dat", "identity.cfg"), entries(backup).keys.toList())

        File(context.filesDir, "identity.cfg").writeBytes(identity(OTHER_IMEI))
        click("Restore backup")
        click("Choose file")
        pick(backup)
        waitFor("Save and N-Gage ID restored.")
        text(IMEI).assertExists()
        assertEquals(IMEI, Identity.imei(context))

        click("Restore backup")
        click("Choose file")
        pick(file("notes.txt", ByteArray(100)))
        waitFor("Save backup failed: Unsupported save size: 100 bytes.")
    }

    @Test
    fun cloudSaveIsHiddenWithoutPlayGames() {
        launch()
        click("Settings")
        compose.onNodeWithText("Cloud save").assertDoesNotExist()
        assertFalse(PlayGamesBridge.cloudSupported())
        assertEquals(CloudSync.Result.Disabled, CloudSync.sync(activity, true))
    }
}
