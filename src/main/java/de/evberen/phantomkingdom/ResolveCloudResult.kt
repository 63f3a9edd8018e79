/*
 * Passes the keep-local choice for the activity on to CloudSync.keep.
 */
package de.evberen.phantomkingdom

fun resolveCloudResult(
    activity: MainActivity,
    keepLocal: Boolean,
): CloudSync.Result = CloudSync.keep(activity, keepLocal)
