package de.evberen.phantomkingdom

import android.net.Uri

/**
 * Reads the chosen uri, then joins the given data with those bytes in that order.
 */
internal suspend fun MainActivity.readPhoneSaltBlock(data: ByteArray, uri: Uri): ByteArray =
    PhoneSave.joinPhoneFiles(data, SaveBackup.readSelection(applicationContext, uri))
