/*
 * Records app messages at four levels, mirroring each to logcat and appending a timestamped
 * LogLine to a state flow that observers read through log. Each add replaces the list atomically
 * and keeps only the newest 1000 entries; clear empties it and text joins time and message per
 * line.
 */
package de.evberen.phantomkingdom

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Simple in-app log, keeping the most recent lines. */
object AppLog {

    private val lines = MutableStateFlow<List<LogLine>>(emptyList())
    val log: StateFlow<List<LogLine>> = lines.asStateFlow()

    private const val MAX_LINES = 1000

    // Levels: 0 = error, 1 = warning, 2 = info, 3 = debug
    fun e(text: String) = add(0, text)
    fun w(text: String) = add(1, text)
    fun i(text: String) = add(2, text)
    fun d(text: String) = add(3, text)

    private fun add(level: Int, text: String) {
        // Mirror to Android logcat
        val tag = "PhantomKingdom"
        // Debug (3) and any other level go to logcat as INFO, not DEBUG.
        val priority = when (level) {
            0 -> Log.ERROR
            1 -> Log.WARN
            else -> Log.INFO
        }
        Log.println(priority, tag, text)
        val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
        // Dropping the oldest entries after appending keeps at most MAX_LINES.
        lines.update { current ->
            (current + LogLine(time, level, text)).takeLast(MAX_LINES)
        }
    }

    fun clear() {
        lines.value = emptyList()
    }

    fun text(): String = lines.value.joinToString("\n") { "${it.time} ${it.text}" }
}
