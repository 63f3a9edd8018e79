/*
 * Converts between the 10588-byte encrypted N-Gage save (10584 cipher bytes followed by a 4-byte
 * salt) and its 10584-byte plaintext. Both directions byte-reverse each 32-bit word, run Blowfish
 * in ECB mode keyed by the ASCII IMEI plus the salt, and then reverse the words again.
 * SaveArchive.validate checks the IMEI identity before the cipher runs. In decrypt it also checks
 * the plaintext checksum afterwards, which is how a wrong IMEI is detected.
 */
package de.evberen.phantomkingdom

import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Encrypts and decrypts the 10584-byte N-Gage save with the device IMEI. */
object PhoneSave {
    const val PHONE_FILE_SIZE = 10584
    private const val PLAIN_SIZE = PHONE_FILE_SIZE
    /**
     * Plaintext size plus the 4 trailing salt bytes, so 10588.
     */
    const val ENCRYPTED_SIZE = PHONE_FILE_SIZE + 4

    fun isPhoneSave(data: ByteArray): Boolean = data.size == ENCRYPTED_SIZE

    fun joinPhoneFiles(save: ByteArray, salt: ByteArray): ByteArray {
        if (save.size != PHONE_FILE_SIZE) throw IOException("Invalid N-Gage save size.")
        if (salt.size != 4) throw IOException("The N-Gage salt file must be exactly 4 bytes.")
        // Appends the salt, giving the ENCRYPTED_SIZE layout that decrypt splits at PLAIN_SIZE.
        return save + salt
    }

    fun requirePhoneSave(data: ByteArray) {
        if (!isPhoneSave(data)) {
            throw IOException("Unsupported save size: ${data.size} bytes. Expected $ENCRYPTED_SIZE bytes for an encrypted N-Gage save. The save may use a different format or be incomplete.")
        }
    }

    /**
     * Swaps bytes inside each 4-byte group in place, so 01 02 03 04 becomes 04 03 02 01; the
     * length must be a multiple of 4.
     */
    private fun reverseWords(data: ByteArray) {
        for (i in data.indices step 4) {
            for (k in 0..1) {
                val t = data[i + k]
                data[i + k] = data[i + 3 - k]
                data[i + 3 - k] = t
            }
        }
    }

    private fun crypt(data: ByteArray, imei: String, salt: ByteArray, mode: Int): ByteArray {
        val input = data.copyOf()
        reverseWords(input)
        val output = try {
            // NoPadding needs a multiple of the 8-byte Blowfish block, and 10584 bytes is 1323
            // blocks.
            val cipher = Cipher.getInstance("Blowfish/ECB/NoPadding")
            val key = imei.toByteArray(Charsets.US_ASCII) + salt
            cipher.init(mode, SecretKeySpec(key, "Blowfish"))
            cipher.doFinal(input)
        } catch (error: GeneralSecurityException) {
            throw IOException("N-Gage save encryption is unavailable on this device.", error)
        }
        return output.also(::reverseWords)
    }

    fun decrypt(data: ByteArray, imei: String): ByteArray {
        requirePhoneSave(data)
        val identity = "imei=$imei\n".toByteArray(Charsets.UTF_8)
        SaveArchive.validate(data, identity)
        val plain = crypt(
            data.copyOfRange(0, PLAIN_SIZE),
            imei,
            data.copyOfRange(PLAIN_SIZE, ENCRYPTED_SIZE),
            Cipher.DECRYPT_MODE,
        )
        try {
            // A wrong IMEI or salt decrypts to bytes whose stored CRC does not match, so this
            // check fails.
            SaveArchive.validate(plain, identity)
        } catch (error: IOException) {
            throw IOException("The IMEI does not match the save, or the save is damaged.", error)
        }
        return plain
    }

    fun validate(data: ByteArray, imei: String): SaveArchive {
        // Decrypts only to check that the IMEI opens the save; the returned archive keeps the
        // encrypted bytes as given.
        decrypt(data, imei)
        return SaveArchive(data, "imei=$imei\n".toByteArray(Charsets.UTF_8))
    }

    fun encrypt(plain: ByteArray, imei: String, salt: ByteArray): ByteArray {
        if (salt.size != 4) throw IOException("Invalid N-Gage save salt.")
        val identity = "imei=$imei\n".toByteArray(Charsets.UTF_8)
        if (plain.size != PLAIN_SIZE) throw IOException("Invalid unencrypted save size.")
        SaveArchive.validate(plain, identity)
        return crypt(plain, imei, salt, Cipher.ENCRYPT_MODE) + salt
    }
}
