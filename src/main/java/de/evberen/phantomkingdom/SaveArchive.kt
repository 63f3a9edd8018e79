/*
 * Packs a save and its identity text into a ZIP with the entries save.dat and identity.cfg, and
 * reads such a ZIP back under strict checks. read accepts only those two names, each once and with
 * size caps. It then calls validate, which checks the save length, the checksum of a plaintext
 * save and the IMEI line of the identity. readImport also requires the encrypted layout and a
 * successful PhoneSave.decrypt, so a backup whose IMEI does not open the save is rejected.
 */
package de.evberen.phantomkingdom

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** A ZIP containing the encrypted N-Gage save and its N-Gage ID. */
data class SaveArchive(
    val save: ByteArray,
    val identity: ByteArray,
) {
    fun write(output: OutputStream) {
        // Entries are written as save.dat and then identity.cfg; use closes the zip and, with it,
        // the given stream.
        ZipOutputStream(output).use { zip ->
            listOf("save.dat" to save, "identity.cfg" to identity).forEach { (name, data) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(data)
                zip.closeEntry()
            }
        }
    }

    companion object {
        private const val SAVE_SIZE = PhoneSave.PHONE_FILE_SIZE
        private const val IDENTITY_LIMIT = 4096

        /**
         * Checks for the ZIP local file header signature PK 03 04.
         */
        fun isZip(data: ByteArray): Boolean =
            data.size >= 4 &&
                data[0] == 'P'.code.toByte() &&
                data[1] == 'K'.code.toByte() &&
                data[2] == 3.toByte() &&
                data[3] == 4.toByte()

        fun readLimited(input: InputStream, limit: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) return output.toByteArray()
                // Throws as soon as the running total would pass limit, so an entry of exactly
                // limit bytes is still accepted.
                if (output.size() + count > limit) throw IOException("Backup entry is too large.")
                output.write(buffer, 0, count)
            }
        }

        /** True when the save already has a valid plaintext checksum. */
        fun isPlainSave(save: ByteArray): Boolean {
            if (save.size != SAVE_SIZE) return false
            val crc = CRC32()
            crc.update(save, 0, SAVE_SIZE - 4)
            // Reads the last 4 bytes as little-endian: 78 56 34 12 gives 0x12345678, which is
            // compared with the CRC32 of the preceding 10580 bytes.
            val stored = (3 downTo 0).fold(0L) { value, index ->
                (value shl 8) or (save[SAVE_SIZE - 4 + index].toLong() and 0xff)
            }
            return crc.value == stored
        }

        fun validate(save: ByteArray, identity: ByteArray): SaveArchive {
            // Accepts the plaintext or the encrypted length. Only the plaintext form has a
            // checksum to check, so the 10588-byte encrypted form passes here on size alone.
            if (save.size != SAVE_SIZE && save.size != SAVE_SIZE + 4) {
                throw IOException("Invalid save size.")
            }
            if (save.size == SAVE_SIZE && !isPlainSave(save)) {
                throw IOException("The save checksum is invalid.")
            }
            identityImei(identity)
            return SaveArchive(save, identity)
        }

        fun identityImei(identity: ByteArray): String {
            if (identity.size > IDENTITY_LIMIT) throw IOException("Identity file is too large.")
            val values = identity.toString(Charsets.UTF_8)
                .split('\n', '\r')
                .filter { it.startsWith("imei=") }
            val value = values.singleOrNull()?.removePrefix("imei=")
                ?: throw IOException("Invalid N-Gage ID.")
            if (value.length != 15 || value.any { it !in '0'..'9' }) {
                throw IOException("Invalid N-Gage ID.")
            }
            // Luhn check: digits at odd positions before the check digit are doubled, with 9
            // subtracted when the result is above 9, so 7 gives 14 and then 5. The sum over all 15
            // digits must end in 0.
            val luhn = value.mapIndexed { index, character ->
                val digit = character - '0'
                val weighted = if (index < 14 && index % 2 == 1) digit * 2 else digit
                if (weighted > 9) weighted - 9 else weighted
            }.sum()
            if (luhn % 10 != 0) throw IOException("Invalid N-Gage ID check digit.")
            return value
        }

        fun readImport(input: InputStream): SaveArchive {
            val archive = read(input)
            if (!PhoneSave.isPhoneSave(archive.save)) {
                throw IOException("The backup does not contain an encrypted save.")
            }
            PhoneSave.decrypt(archive.save, identityImei(archive.identity))
            return archive
        }

        fun read(input: InputStream): SaveArchive {
            var save: ByteArray? = null
            var identity: ByteArray? = null
            ZipInputStream(input).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    when (entry.name) {
                        "save.dat" -> {
                            // A directory, or a second entry with the same name, is rejected
                            // rather than overwriting the first.
                            if (save != null || entry.isDirectory) throw IOException("Duplicate save entry.")
                            // The cap allows the encrypted size; validate rejects any other
                            // length.
                            save = readLimited(zip, SAVE_SIZE + 4)
                        }
                        "identity.cfg" -> {
                            if (identity != null || entry.isDirectory) throw IOException("Duplicate identity entry.")
                            identity = readLimited(zip, IDENTITY_LIMIT)
                        }
                        else -> throw IOException("Unexpected backup entry: ${entry.name}")
                    }
                    zip.closeEntry()
                }
            }
            // Both entries are required, and a missing one throws before validation.
            return validate(
                save ?: throw IOException("Backup has no save."),
                identity ?: throw IOException("Backup has no N-Gage ID."),
            )
        }
    }
}
