package de.evberen.phantomkingdom

/** Default game server host. */
const val DEFAULT_SERVER_HOST = "game-server.example"

/** Port of the game server; there is no setting for it. */
const val ARENA_PORT = 80

/** Arena account name and password length limits. */
const val ARENA_USER_MAX = 31

const val ARENA_PASS_MAX = 63

/** Formats `host:port`, bracketing raw IPv6 hosts. */
fun formatAddress(host: String, port: Int): String =
    if (':' in host) "[$host]:$port" else "$host:$port"

/**
 * Loose host check: a hostname ([a-zA-Z0-9.-], no empty labels) or anything containing ':' is
 * treated as an IPv6 literal.
 */
fun isValidHost(host: String): Boolean {
    val h = host.trim()
    // The length limit applies to the trimmed host.
    if (h.isEmpty() || h.length > 127) return false
    // Any ':' means an IPv6 literal; '%' admits a zone suffix.
    if (':' in h) return h.all { it.isLetterOrDigit() || it == ':' || it == '.' || it == '%' }
    // Each label must be 1 to 63 characters with no hyphen at either end, so "a..b" or a trailing
    // dot fails.
    return h.split('.').all { label ->
        label.isNotEmpty() && label.length <= 63 &&
            !label.startsWith('-') && !label.endsWith('-') &&
            label.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }
    }
}
