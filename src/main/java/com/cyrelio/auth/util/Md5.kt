/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters, two per digest
 * byte.
 */
package com.cyrelio.auth.util

import java.security.MessageDigest

object Md5 {
    fun md5Hex(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
