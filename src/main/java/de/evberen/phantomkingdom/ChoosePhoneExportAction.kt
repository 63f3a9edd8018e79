package de.evberen.phantomkingdom

/**
 * Wraps the activity as a no-argument callback that calls its choosePhoneExport.
 */
internal class ChoosePhoneExportAction(private val receiver: MainActivity) : () -> Unit {

    override fun invoke() = receiver.choosePhoneExport()
}
