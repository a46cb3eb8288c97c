/*
 * Computes SHA-256 as lowercase hex and holds the pattern that config hashes must match.
 */
package com.valvano.wallpaper.config

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.text.Regex

object HashValidator {
    val HEX_PATTERN = Regex("^[a-f0-9]{64}$")

    @Throws(NoSuchAlgorithmException::class)
    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each of the 32 digest bytes gives two hex digits, so the result is 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
