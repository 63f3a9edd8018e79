package de.evberen.phantomkingdom

import android.content.Context
import java.io.File

object Identity {
    // Reads the 15-digit IMEI from filesDir/identity.cfg. Returns null on any miss or
    // malformed file.
    fun imei(context: Context): String? = runCatching {
        // A missing or unreadable file throws inside runCatching and yields null; only the first
        // imei= line counts.
        val line = File(context.filesDir, "identity.cfg").readLines()
            .firstOrNull { it.startsWith("imei=") } ?: return null
        val value = line.removePrefix("imei=").trim()
        if (value.length == 15 && value.all { it.isDigit() }) value else null
    }.getOrNull()
}
