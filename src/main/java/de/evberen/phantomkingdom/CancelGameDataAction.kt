/*
 * Wraps a GameData as a no-argument callback that calls its cancel.
 */
package de.evberen.phantomkingdom

internal class CancelGameDataAction(private val receiver: GameData) : () -> Unit {

    override fun invoke() = receiver.cancel()
}
