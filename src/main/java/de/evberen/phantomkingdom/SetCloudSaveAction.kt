package de.evberen.phantomkingdom

/**
 * Boolean callback that passes each enabled value on to the activity's setCloudSave.
 */
internal class SetCloudSaveAction(private val receiver: MainActivity) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) = receiver.setCloudSave(enabled)
}
