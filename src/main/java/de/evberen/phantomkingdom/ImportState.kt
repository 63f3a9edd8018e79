/*
 * Tracks an import as idle, running with file and byte counts, done, or failed.
 */
package de.evberen.phantomkingdom

sealed interface ImportState {
    data object Idle : ImportState
    data class Running(val source: String, val files: Int, val bytes: Long) : ImportState
    data class Done(val info: GameInfo) : ImportState
    data class Failed(val message: String) : ImportState
}
