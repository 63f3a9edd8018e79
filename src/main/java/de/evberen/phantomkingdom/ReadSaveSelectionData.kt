package de.evberen.phantomkingdom

import android.net.Uri

/**
 * Returns the bytes SaveBackup.readSelection reads from the uri with the application context.
 */
internal suspend fun MainActivity.readSaveSelectionData(uri: Uri): ByteArray =
    SaveBackup.readSelection(applicationContext, uri)
