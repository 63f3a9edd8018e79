package de.evberen.phantomkingdom

/**
 * Runs CloudSync.sync with this activity and the interactive flag, returning its result.
 */
internal suspend fun MainActivity.cloudSyncResult(interactive: Boolean): CloudSync.Result =
    CloudSync.sync(this, interactive)
