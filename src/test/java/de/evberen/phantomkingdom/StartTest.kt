package de.evberen.phantomkingdom

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensOnTheGameTabWithStatusAndThreeTabs() {
        server // the game server of this machine
        launch()
        compose.onNodeWithText("Game data needed").assertExists()
        compose.onNodeWithText("▶").assertIsNotEnabled()
        for (text in listOf("Not imported", "N-Gage Arena account", "Server", "Game", "Log", "Settings")) {
            compose.onNodeWithText(text, useUnmergedTree = true).assertExists()
        }
        waitFor("localhost:80 reachable (") // the server check ran once at start
    }
}
