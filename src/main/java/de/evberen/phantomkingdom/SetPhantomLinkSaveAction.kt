package de.evberen.phantomkingdom

/**
 * Boolean callback that passes each enabled value on to the activity's setPhantomLinkSave.
 */
internal class SetPhantomLinkSaveAction(private val receiver: MainActivity) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) = receiver.setPhantomLinkSave(enabled)
}
