package de.evberen.phantomkingdom

/** Reachability state of the currently configured game server. */
sealed interface ServerStatus {
    /** No check has run (yet). */
    data object Unknown : ServerStatus

    /** A check is in flight. */
    data class Checking(val address: String) : ServerStatus

    /** The server answered on its port; [millis] is the connect time. */
    data class Reachable(val address: String, val millis: Long) : ServerStatus

    /** Nothing answered; [reason] names the failure in plain words. */
    data class Unreachable(val address: String, val reason: String) : ServerStatus
}
