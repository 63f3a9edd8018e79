package de.evberen.phantomkingdom

import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The N-Gage save, salt, export, remove and replace dialogs of MainActivity. */
class DialogsTest : AppTest() {
    private fun restore(bytes: ByteArray) {
        tab("Settings")
        click("Restore backup")
        click("Choose file")
        pick(file("save.dat", bytes))
    }

    @Test
    fun anEncryptedSaveAsksForItsImeiAndImportsWithTheRightOne() {
        launch()
        restore(encrypted())
        waitFor("N-Gage save detected")
        val field = compose.onNodeWithText("Original N-Gage IMEI")
        type("Original N-Gage IMEI", "35-1234 56")
        field.assertTextContains("35123456")
        type("Original N-Gage IMEI", "1234567890123456789")
        field.assertTextContains("123456789012345")
        type("Original N-Gage IMEI", OTHER_IMEI)
        click("Import")
        waitFor("The IMEI does not match the save, or the save is damaged.")
        type("Original N-Gage IMEI", IMEI)
        click("Import")
        waitFor("N-Gage save and ID imported.")
        assertEquals(IMEI, Identity.imei(context))
        assertArrayEquals(encrypted().copyOf(PhoneSave.PHONE_FILE_SIZE), File(context.filesDir, "save.dat").readBytes().copyOf(PhoneSave.PHONE_FILE_SIZE))
    }

    @Test
    fun aSaveWithoutItsSaltAsksFor101fd3ddIni() {
        val save = encrypted()
        launch()
        restore(save.copyOf(PhoneSave.PHONE_FILE_SIZE))
        waitFor("Select N-Gage salt file")
        click("Choose file")
        pick(file("101fd3dd.ini", ByteArray(5)))
        waitFor("The N-Gage salt file must be exactly 4 bytes.")
        click("Choose file")
        pick(file("101fd3dd.ini", save.copyOfRange(PhoneSave.PHONE_FILE_SIZE, PhoneSave.ENCRYPTED_SIZE)))
        waitFor("N-Gage save detected")
    }

    @Test
    fun exportForNgageWritesSaveAndSaltForTheCurrentId() {
        localSave()
        launch()
        tab("Settings")
        click("Export N-Gage save")
        text("Current ID: $IMEI.").assertExists()
        click("Choose location")
        val out = file("ngage-save.zip", byteArrayOf())
        pick(out)
        waitFor("Encrypted N-Gage save exported.")
        val entries = entries(out)
        assertEquals(setOf("save.dat", "101fd3dd.ini"), entries.keys)
        val joined = PhoneSave.joinPhoneFiles(entries.getValue("save.dat"), entries.getValue("101fd3dd.ini"))
        assertArrayEquals(plainSave(), PhoneSave.decrypt(joined, IMEI))
    }

    @Test
    fun removeAsksFirstAndReplaceLeadsToThePicker() {
        installedData()
        launch()
        waitFor("Ready to play")
        click("ZIP archive")
        waitFor("Replace game data?")
        click("Replace")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)

        click("Remove imported data")
        click("Cancel")
        assertTrue(GameData.dataDir(context).isDirectory)
        click("Remove imported data")
        click("Remove")
        waitFor("Game data needed")
        assertFalse(GameData.dataDir(context).exists())
    }
}
