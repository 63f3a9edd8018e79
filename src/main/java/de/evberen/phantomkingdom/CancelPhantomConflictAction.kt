package de.evberen.phantomkingdom

/**
 * Wraps the activity as a no-argument callback that calls its cancelPhantomConflict.
 */
internal class CancelPhantomConflictAction(private val receiver: MainActivity) : () -> Unit {

    override fun invoke() = receiver.cancelPhantomConflict()
}
