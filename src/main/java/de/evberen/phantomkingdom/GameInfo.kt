package de.evberen.phantomkingdom

/**
 * The imported game data.
 * [dataDir] is passed to the game as its data directory; null means the
 * game files were copied over USB.
 */
data class GameInfo(
    val files: Int,
    val bytes: Long,
    val source: String,
    val importedAt: Long,
    val dataDir: String?,
) {
    /**
     * Set when no data directory was recorded; the launcher then passes no --data argument.
     */
    val copiedOverUsb: Boolean get() = dataDir == null
}
