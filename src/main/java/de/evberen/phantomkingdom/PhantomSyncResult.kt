package de.evberen.phantomkingdom

/**
 * Runs PhantomLinkSync.sync with the application context and settings, returning its result.
 */
internal suspend fun MainActivity.phantomSyncResult(settings: AppSettings): PhantomLinkSync.Result =
    PhantomLinkSync.sync(applicationContext, settings)
