package de.evberen.phantomkingdom

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Importing the game data from a ZIP or a folder, and the data copied over USB. */
class ImportTest : AppTest() {
    private val game = zip(*gameFiles().toTypedArray())

    @Test
    fun zipImportShowsProgressThenTheFilesAndEnablesPlay() {
        val seen = mutableListOf<ImportState>()
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { GameData.state.collect { seen += it } } }
        launch()
        click("ZIP archive")
        pick(file("game.zip", game))
        waitFor("Game data imported: 9 files.")
        watch.cancel()
        assertTrue(seen.any { it is ImportState.Running })
        text("9 files, 90 B").assertExists()
        compose.onNodeWithText("▶").assertIsEnabled()
        assertTrue(File(GameData.dataDir(context), "english/mestext.dat").isFile)
    }

    @Test
    fun aFailedImportShowsWhyAndKeepsTheEarlierData() {
        installedData()
        launch()
        waitFor("Ready to play")
        val badCrc = game.copyOf().also { it[40] = (it[40] + 1).toByte() } // first entry's data
        for ((bytes, error) in listOf(
            "hello".toByteArray() to "The archive is empty or not a ZIP file.",
            zip() to "The archive is empty or not a ZIP file.",
            badCrc to "ZIP archive is not a valid ZIP archive.",
            zip(*gameFiles("6rah.app").toTypedArray()) to "6rah.app was not found in ZIP archive.",
            zip(*gameFiles("mapinfo.dat").toTypedArray()) to "Some game files are missing in ZIP archive: mapinfo.dat",
            zip("../evil.dat" to byteArrayOf(1)) to "The archive contains an unsafe path: ../evil.dat",
        )) {
            click("ZIP archive")
            click("Replace")
            pick(file("bad.zip", bytes))
            waitFor(error)
            waitUntil { !GameData.busy } // the failed import's job ends just after its message
            assertEquals("card.zip", GameData.info.value?.source)
            text("Ready to play").assertExists()
        }
    }

    @Test
    fun entryNamesThatAreNotUtf8AreReadAsCodePage437() {
        val names437 = zip(*(gameFiles() + ("Menü.txt" to byteArrayOf(1))).toTypedArray(), names = Charset.forName("IBM437"))
        launch()
        click("ZIP archive")
        pick(file("game.zip", names437))
        waitFor("Game data imported: 10 files.")
        assertTrue(AppLog.text().contains("retrying as code page 437"))
        assertTrue(File(GameData.dataDir(context), "Menü.txt").isFile)
    }

    @Test
    fun folderImportCopiesTheDocumentTree() {
        val docs = documents()
        writeGameFiles(File(docs.root, "card"))
        launch()
        click("Folder")
        pick(docs.tree("card"))
        waitFor("Game data imported: 9 files.")
        assertEquals("card", GameData.info.value?.source)
    }

    @Test
    fun cancelLeavesThePreviousData() {
        installedData()
        val docs = documents().apply { gate = CountDownLatch(1) }
        File(docs.root, "new.zip").writeBytes(game)
        launch()
        waitFor("Ready to play")
        click("ZIP archive")
        click("Replace")
        pick(docs.document("new.zip"))
        waitFor("Importing…")
        click("Cancel")
        docs.gate!!.countDown()
        waitUntil { AppLog.text().contains("Import cancelled; the previous game data is unchanged") }
        assertEquals("card.zip", GameData.info.value?.source)
    }

    @Test
    fun aViewIntentImportsItsZipAsksBeforeReplacingAndWaitsForARunningImport() {
        val view = Intent(Intent.ACTION_VIEW, file("shared.zip", game), context, MainActivity::class.java)
        launch(view)
        waitFor("Game data imported: 9 files.")
        waitUntil { !GameData.busy }
        closeApp()

        launch(view)
        waitFor("Replace game data?")
        click("Replace")
        waitFor("Game data imported: 9 files.")
        closeApp()

        val docs = documents().apply { gate = CountDownLatch(1) }
        File(docs.root, "slow.zip").writeBytes(game)
        GameData.importZip(context, docs.document("slow.zip"))
        launch(view)
        waitFor("An import is already running.")
        docs.gate!!.countDown()
    }

    @Test
    fun gameFilesCopiedOverUsbAreFound() {
        writeGameFiles(File(context.getExternalFilesDir(null), "6rah"))
        launch()
        waitFor("Copied over USB")
        text("files/6rah. Importing replaces it for this app.").assertExists()
        compose.onNodeWithText("▶").assertIsEnabled()
        compose.onNodeWithText("Remove imported data").assertDoesNotExist()
    }
}
