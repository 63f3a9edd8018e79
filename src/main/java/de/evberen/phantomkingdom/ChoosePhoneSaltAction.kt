package de.evberen.phantomkingdom

/**
 * Wraps the activity as a no-argument callback that calls its choosePhoneSalt.
 */
internal class ChoosePhoneSaltAction(private val receiver: MainActivity) : () -> Unit {

    override fun invoke() = receiver.choosePhoneSalt()
}
