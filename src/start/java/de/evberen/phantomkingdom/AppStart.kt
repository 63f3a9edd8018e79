package de.evberen.phantomkingdom

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Test

/**
 * The app's start under Robolectric, its host here (README): launches MainActivity as Android
 * does, with the game server setting pointing at this machine, lets it settle, then prints what
 * each tab shows, the buttons with whether they are enabled, and the app's log.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        launch()
        waitUntil { ServerCheck.state.value.let { it is ServerStatus.Reachable || it is ServerStatus.Unreachable } }
        for (name in listOf("Game", "Log", "Settings")) {
            tab(name)
            println("==== $name tab")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, "") }
        }
        println("==== App log\n" + AppLog.text())
    }

    private fun print(node: SemanticsNode, indent: String) {
        val config = node.config
        val text = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" | ")
        val role = config.getOrNull(SemanticsProperties.Role)
        val state = config.getOrNull(SemanticsProperties.ToggleableState) ?: config.getOrNull(SemanticsProperties.Selected)?.let { if (it) "selected" else "" }
        val line = when {
            SemanticsActions.OnClick in config -> {
                val enabled = if (SemanticsProperties.Disabled in config) "disabled" else "enabled"
                val kind = role ?: if (SemanticsProperties.EditableText in config) "Text field" else "Clickable"
                "[$kind: $text${state?.let { " $it" }.orEmpty()}] $enabled"
            }
            else -> text
        }
        if (line.isNotBlank()) println(indent + line)
        node.children.forEach { print(it, if (line.isNotBlank()) "$indent  " else indent) }
    }
}
