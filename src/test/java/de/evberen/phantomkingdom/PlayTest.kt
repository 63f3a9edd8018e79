package de.evberen.phantomkingdom

import android.content.Intent
import androidx.compose.runtime.MutableState
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Play from the Game tab, and the game activity that hosts the engine. */
class PlayTest : AppTest() {
    private fun journal(save: ByteArray) =
        File(context.noBackupFilesDir, "save-restore.zip").outputStream().use { SaveArchive(save, identity()).write(it) }

    @Test
    fun playStartsTheGameWithTheSettingsAsArguments() {
        installedData()
        settings { it.copy(arenaUser = "ruby", arenaPass = "secret", haptics = false) }
        launch()
        waitFor("Ready to play")
        click("▶")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PocketKingdomActivity::class.java.name, started.component!!.className)
        val data = GameData.dataDir(context).absolutePath
        assertEquals(
            listOf("--data", data, "--arena-host", "localhost", "--arena-user", "ruby", "--arena-pass", "secret", "--no-haptics", "--smooth"),
            started.getStringArrayExtra(PocketKingdomActivity.EXTRA_ARGS)!!.toList(),
        )
        assertTrue(AppLog.text().contains("Game started: --data $data --arena-host localhost --arena-user ruby --arena-pass *** --no-haptics --smooth"))
    }

    @Test
    fun playWaitsForASaveOperationAndFinishesAPendingRestoreFirst() {
        installedData()
        launch()
        waitFor("Ready to play")
        @Suppress("UNCHECKED_CAST")
        val busy = MainActivity::class.java.getDeclaredField("saveBusy\$delegate").apply { isAccessible = true }.get(activity) as MutableState<Boolean>
        busy.value = true
        click("▶")
        waitFor("Wait for save backup to finish.")
        busy.value = false

        journal(encrypted())
        click("▶")
        waitFor("Interrupted save restore completed. Start the game again.")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertArrayEquals(encrypted().copyOf(10), File(context.filesDir, "save.dat").readBytes().copyOf(10))
        assertFalse(SaveBackup.hasPending(context))
    }

    @Test
    fun theGameActivityLocksRecoversHandsOnArgumentsAndReleasesTheLock() {
        journal(encrypted())
        val args = arrayOf("--data", "/d", "--arena-pass", "secret")
        val game = Robolectric.buildActivity(
            PocketKingdomActivity::class.java,
            Intent(context, PocketKingdomActivity::class.java).putExtra(PocketKingdomActivity.EXTRA_ARGS, args),
        ).create().start().resume()
        assertFalse(SaveBackup.hasPending(context))
        assertTrue(File(context.filesDir, "save.dat").isFile)
        val sdl = ShadowLog.getLogsForTag("SDL").map { it.msg }
        assertTrue(sdl.contains("Stand-in: would start the game with [--data, /d, --arena-pass, ***]"))
        assertThrows(GameRunningException::class.java) { SaveBackup.locked(context) { } }

        repeat(4) { game.get().haptic(2) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val haptics = ShadowLog.getLogsForTag("PhantomKingdom").map { it.msg }.filter { it.startsWith("haptics: kind 2") }
        assertEquals(3, haptics.size)

        game.pause().stop().destroy()
        assertEquals("ok", SaveBackup.locked(context) { "ok" })

        ShadowLog.clear()
        Robolectric.buildActivity(PocketKingdomActivity::class.java).create().pause().stop().destroy()
        assertTrue(ShadowLog.getLogsForTag("SDL").any { it.msg == "Stand-in: would start the game with []" })
    }
}
