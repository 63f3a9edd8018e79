package de.evberen.phantomkingdom

import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The PhantomLink save sync against the stand-in server of stubs/, on this machine. */
class PhantomLinkTest : AppTest() {
    private val user = "player${System.nanoTime() % 1_000_000}"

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
    }
}
