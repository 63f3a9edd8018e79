package de.evberen.phantomkingdom

internal suspend fun MainActivity.restoreSaveSelection(data: ByteArray) {
    // Anything that is not a zip archive has to be a phone save.
    if (!SaveArchive.isZip(data)) PhoneSave.requirePhoneSave(data)
    // Zip data, and non-zip data that passed the check, both go through readImport.
    val archive = SaveArchive.readImport(data.inputStream())
    SaveBackup.restore(applicationContext, archive)
}
