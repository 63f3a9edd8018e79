package de.evberen.phantomkingdom

/**
 * Wraps an AppLog as a no-argument callback that calls its clear.
 */
internal class ClearAppLogAction(private val receiver: AppLog) : () -> Unit {

    override fun invoke() = receiver.clear()
}
