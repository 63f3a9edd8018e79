/*
 * Hands the conflict and the keep-local choice to PhantomLinkSync.keep with the application
 * context.
 */
package de.evberen.phantomkingdom

fun resolvePhantomResult(
    activity: MainActivity,
    settings: AppSettings,
    conflict: PhantomLinkSync.Conflict,
    local: Boolean,
): PhantomLinkSync.Result = PhantomLinkSync.keep(activity.applicationContext, settings, conflict, local)
