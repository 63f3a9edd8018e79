package de.evberen.phantomkingdom

import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Test

/** The PhantomLink save sync against the stand-in server of stubs/, on this machine. */
class PhantomLinkTest : AppTest() {
    private val user = "player-" + java.util.UUID.randomUUID().toString().take(12) // the stand-in keeps its accounts

    @Before
    fun account() {
        settings { it.copy(arenaUser = user, arenaPass = "secret", syncServer = server.origin()) }
    }

    /** Changes the server's save as another phone would. */
    private fun otherPhoneUploads(save: ByteArray, etag: String?) {
        val connection = URL(server.origin() + "/v1/phantom-kingdom/save").openConnection() as HttpsURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("$user:secret".toByteArray()))
        if (etag == null) connection.setRequestProperty("If-None-Match", "*") else connection.setRequestProperty("If-Match", etag)
        connection.outputStream.use { it.write(CloudSync.encode(SaveArchive(save, identity()))) }
        check(connection.responseCode < 300) { "HTTP ${connection.responseCode}" }
    }

    private fun saveNow() = File(context.filesDir, "save.dat").readBytes()

    @Test
    fun syncNowUploadsThenIsInSyncThenDownloadsAServerChange() {
        localSave(plainSave(points = 10))
        launch()
        click("Settings")
        toggle("Sync with PhantomLink")
        waitFor("Enter your server's HTTPS sync origin, then tap Sync now.")
        click("Sync now")
        waitFor("Save uploaded to PhantomLink.")
        click("Sync now")
        waitFor("Save is in sync.")
        otherPhoneUploads(plainSave(points = 99), "\"1\"")
        click("Sync now")
        waitFor("Save restored from PhantomLink.")
        assertArrayEquals(plainSave(points = 99), saveNow())
        otherPhoneUploads(encrypted(plainSave(points = 99)), "\"2\"") // the same save as a phone envelope
        click("Sync now")
        waitFor("Save is in sync.")
        assertArrayEquals(plainSave(points = 99), saveNow())
    }

    @Test
    fun aBadOriginAMissingAccountOrAWrongPasswordFailWithTheirMessage() {
        localSave()
        otherPhoneUploads(plainSave(), null) // makes the account with the password "secret"
        launch()
        tab("Settings")
        toggle("Sync with PhantomLink")
        for ((change, error) in listOf<Pair<(AppSettings) -> AppSettings, String>>(
            { s: AppSettings -> s.copy(syncServer = "http://localhost") } to "Enter an HTTPS origin without a path, user name or query.",
            { s: AppSettings -> s.copy(syncServer = server.origin(), arenaPass = "") } to "Enter an existing Arena account",
            { s: AppSettings -> s.copy(arenaPass = "wrong") } to "Arena account authentication failed.",
        )) {
            settings(change)
            click("Sync now")
            waitFor("Sync failed: $error")
        }
    }

    @Test
    fun aConflictOffersBothSavesAndNotNow() {
        localSave(plainSave(points = 1))
        settings { it.copy(phantomLinkSave = true) }
        launch()
        tab("Settings")
        waitFor("Save uploaded to PhantomLink.")
        var etag = 1
        for (choice in listOf("Not now", "Use this phone save", "Use PhantomLink save")) {
            localSave(plainSave(points = 10 + etag))
            otherPhoneUploads(plainSave(points = 50 + etag), "\"$etag\"")
            etag++
            click("Sync now")
            waitFor("Which PhantomLink save do you want to keep?")
            text("PhantomLink: Ruby, ${49 + etag} points, 3 loot").assertExists()
            click(choice)
            when (choice) {
                "Not now" -> waitFor("Save conflict not resolved.")
                "Use this phone save" -> { waitFor("Save uploaded to PhantomLink."); etag++ }
                else -> waitFor("Save restored from PhantomLink.")
            }
        }
        assertArrayEquals(plainSave(points = 50 + etag - 1), saveNow())
    }

    @Test
    fun theSyncRunsOnResumeAndBeforePlay() {
        installedData()
        localSave(plainSave(points = 5))
        settings { it.copy(phantomLinkSave = true) }
        launch()
        tab("Settings")
        waitFor("Save uploaded to PhantomLink.")
        localSave(plainSave(points = 6))
        tab("Game")
        waitFor("Ready to play")
        click("▶")
        waitUntil { AppLog.text().contains("Game started") }
        otherPhoneUploads(plainSave(points = 7), "\"2\"") // the sync before Play uploaded revision 2
    }
}
