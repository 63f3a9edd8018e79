package de.evberen.phantomkingdom

/**
 * Checks the data against the entered IMEI, and restores the archive only if that check returns.
 */
internal suspend fun MainActivity.restorePhoneSave(data: ByteArray, enteredImei: String) {
    val archive = PhoneSave.validate(data, enteredImei)
    SaveBackup.restore(applicationContext, archive)
}
