package de.evberen.phantomkingdom

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.charset.Charset
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import phantomlink.PhantomLinkServer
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
        // An import that an earlier test left running must not write into this one.
        runBlocking { (GameData::class.java.getDeclaredField("job").apply { isAccessible = true }.get(GameData) as Job?)?.cancelAndJoin() }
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

    /** Waits while the main looper runs, as the activity's coroutines resume there. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks through the semantics action: a touch could land on the bar below the content. */
    fun click(text: String) = click(compose.onNodeWithText(text))

    fun click(node: SemanticsNodeInteraction) {
        scrollTo(node).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun scrollTo(node: SemanticsNodeInteraction) = node.apply {
        try { performScrollTo() } catch (_: AssertionError) { } // not in a scrolling column
    }

    fun tab(label: String) = click(compose.onNode(hasText(label) and isSelectable()))

    fun toggle(label: String) = click(compose.onNode(isToggleable() and hasAnySibling(hasText(label))))

    fun type(label: String, text: String) {
        scrollTo(compose.onNodeWithText(label)).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** A save and N-Gage ID in the app's files, as the game leaves them. */
    fun localSave(save: ByteArray = plainSave(), imei: String = IMEI) {
        File(context.filesDir, "save.dat").writeBytes(save)
        File(context.filesDir, "identity.cfg").writeBytes(identity(imei))
    }

    /** Answers the picker that the activity opened last with [uri], as the system would. */
    fun pick(uri: Uri?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    fun zip(vararg entries: Pair<String, ByteArray>, names: Charset = Charsets.UTF_8): ByteArray = java.io.ByteArrayOutputStream().also { out ->
        ZipOutputStream(out, names).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    /** The entries of a ZIP that the app wrote to [uri], in their order. */
    fun entries(uri: Uri): Map<String, ByteArray> = ZipInputStream(File(uri.path!!).inputStream()).use { z ->
        generateSequence { z.nextEntry?.let { it.name to z.readBytes() } }.toMap()
    }

    fun writeGameFiles(dir: File) =
        gameFiles().forEach { (name, bytes) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }

    /** Game data as an earlier import leaves it. */
    fun installedData() {
        writeGameFiles(GameData.dataDir(context))
        context.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putInt("files", REQUIRED.size)
            .putLong("bytes", 90).putString("source", "card.zip").putLong("time", 1).putString("root", "").commit()
    }

    /** A document provider over cacheDir/docs, as the system's file picker hands out. */
    fun documents(): TestDocuments =
        Robolectric.setupContentProvider(TestDocuments::class.java, TestDocuments.AUTHORITY)
            .also { it.root = File(context.cacheDir, "docs").apply { mkdirs() } }

    fun text(text: String) = compose.onNodeWithText(text, substring = true)

    companion object {
        val server: PhantomLinkServer by lazy { PhantomLinkServer.start(File("target/phantomlink"), 0, 80) }
        const val IMEI = "490154203237518"
        const val OTHER_IMEI = "356938035643809"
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

        fun gameFiles(vararg without: String) = (REQUIRED - without.toSet()).map { it to ByteArray(10) { 1 } }

        fun identity(imei: String = IMEI) = "imei=$imei\n".toByteArray()

        fun encrypted(plain: ByteArray = plainSave(), imei: String = IMEI) =
            PhoneSave.encrypt(plain, imei, byteArrayOf(1, 2, 3, 4))
    }
}
