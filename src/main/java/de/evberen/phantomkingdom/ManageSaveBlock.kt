package de.evberen.phantomkingdom

/**
 * Runs the given action once, inside the calling coroutine, then returns.
 */
internal suspend fun manageSaveBlock(action: () -> Unit) = action()
