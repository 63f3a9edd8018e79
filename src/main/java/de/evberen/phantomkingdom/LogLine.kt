/*
 * Stores one log entry: time string, numeric level and text.
 */
package de.evberen.phantomkingdom

data class LogLine(
    val time: String,
    val level: Int,
    val text: String,
)
