package de.evberen.phantomkingdom

/** A cloud save file: raw bytes and its modified timestamp. */
class CloudFile(@JvmField val data: ByteArray, @JvmField val modified: Long)
