/*
 * Builds a save summary: the player name and two big-endian 24-bit counters read from the
 * plaintext save, decrypted first if needed, plus the caller's modification time.
 */
package de.evberen.phantomkingdom

data class SaveSummary(val name: String, val points: Int, val loot: Int, val modified: Long) {
    companion object {
        fun of(archive: SaveArchive, modified: Long): SaveSummary {
            val plain = if (PhoneSave.isPhoneSave(archive.save)) {
                PhoneSave.decrypt(archive.save, SaveArchive.identityImei(archive.identity))
            } else archive.save
            // Bytes 0x20 to 0x33, cut at the first zero byte.
            val raw = plain.copyOfRange(0x20, 0x34)
            val name = raw.takeWhile { it != 0.toByte() }.toByteArray()
                .toString(Charsets.ISO_8859_1)
            return SaveSummary(name, plain.be24(0x09), plain.be24(0x0C), modified)
        }
        /**
         * Bytes 01 02 03 give 0x010203, which is 66051.
         */
        private fun ByteArray.be24(i: Int) =
            (get(i).toInt() and 0xff shl 16) or (get(i + 1).toInt() and 0xff shl 8) or
                (get(i + 2).toInt() and 0xff)
    }
}
