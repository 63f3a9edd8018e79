package de.evberen.phantomkingdom

/**
 * Callback that takes a settings transform and passes it, without applying it, to the activity's
 * updateSettings.
 */
internal class UpdateSettingsAction(private val receiver: MainActivity) :
    ((AppSettings) -> AppSettings) -> Unit {

    override fun invoke(transform: (AppSettings) -> AppSettings) = receiver.updateSettings(transform)
}
