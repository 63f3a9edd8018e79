package de.evberen.phantomkingdom

/**
 * Wraps the activity as a no-argument callback that calls its shareLog.
 */
internal class ShareLogAction(private val receiver: MainActivity) : () -> Unit {

    override fun invoke() = receiver.shareLog()
}
