package de.evberen.phantomkingdom

/**
 * Wraps the activity as a callback that calls cancelPhantomConflict, the same method
 * CancelPhantomConflictAction calls.
 */
internal class CancelPhantomConflictSecondAction(private val receiver: MainActivity) : () -> Unit {

    override fun invoke() = receiver.cancelPhantomConflict()
}
