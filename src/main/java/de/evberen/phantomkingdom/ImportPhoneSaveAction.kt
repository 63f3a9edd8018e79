package de.evberen.phantomkingdom

/**
 * Wraps the activity as a no-argument callback that calls its importPhoneSave.
 */
internal class ImportPhoneSaveAction(private val receiver: MainActivity) : () -> Unit {

    override fun invoke() = receiver.importPhoneSave()
}
