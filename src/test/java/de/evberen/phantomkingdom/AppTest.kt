package de.evberen.phantomkingdom

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs MainActivity as Android does, on a fresh app: the singletons that outlive one test in
 * Robolectric's class loader are reset, and the game server host points at this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var activity: MainActivity

    @Before
    fun freshApp() {
        SettingsStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        GameData.cancel()
        for (name in listOf("infoState", "importState")) {
            @Suppress("UNCHECKED_CAST")
            val flow = GameData::class.java.getDeclaredField(name).apply { isAccessible = true }.get(GameData) as MutableStateFlow<Any?>
            flow.value = if (name == "infoState") null else ImportState.Idle
        }
        ServerCheck.reset()
        AppLog.clear()
        settings { it.copy(serverHost = "localhost") }
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    fun settings(transform: (AppSettings) -> AppSettings) = SettingsStore.get(context).update(transform)

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): MainActivity {
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        compose.waitForIdle()
        return activity
    }

    fun waitFor(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Answers the picker that the activity opened last with [uri], as the system would. */
    fun pick(uri: Uri?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = java.io.ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    companion object {
        const val IMEI = "490154203237518"
        val REQUIRED = listOf("6rah.app", "pokekin.mbm", "pokeport.mbm", "mestext.dat", "itemdata.dat",
            "mapinfo.dat", "partydata.dat", "unitcol.dat", "english/mestext.dat")

        /** A plain 10584-byte save with its name, points, loot and checksum. */
        fun plainSave(name: String = "Ruby", points: Int = 12, loot: Int = 3): ByteArray {
            val save = ByteArray(PhoneSave.PHONE_FILE_SIZE) { (it * 7).toByte() }
            for (i in 0 until 20) save[0x20 + i] = name.getOrNull(i)?.code?.toByte() ?: 0
            for ((at, v) in listOf(0x09 to points, 0x0C to loot)) for (k in 0..2) save[at + k] = (v shr (16 - 8 * k)).toByte()
            val crc = CRC32().apply { update(save, 0, save.size - 4) }.value
            for (k in 0..3) save[save.size - 4 + k] = (crc shr (8 * k)).toByte()
            return save
        }

        fun identity(imei: String = IMEI) = "imei=$imei\n".toByteArray()

        fun encrypted(plain: ByteArray = plainSave(), imei: String = IMEI) =
            PhoneSave.encrypt(plain, imei, byteArrayOf(1, 2, 3, 4))
    }
}
