/*
 * Produces the four query parameters that the ApiClient interceptor adds to signed requests, using
 * a digest over the key, nonce and timestamp followed by the secret.
 */
package com.cyrelio.auth.net

import com.cyrelio.auth.util.Md5

import java.security.SecureRandom

object AuthSign {
    const val APP_KEY = "YOUR_APP_KEY"
    const val APP_SECRET = "YOUR_APP_SECRET"

    /** nonce = 毫秒时间戳 + '_' + 8 位随机 [a-zA-Z0-9] */
    private val ALPHANUM = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    private val secureRandom = SecureRandom()
    fun generateNonce(): String {
        val ts = System.currentTimeMillis()
        val rnd = (1..8).map { ALPHANUM[secureRandom.nextInt(ALPHANUM.size)] }.joinToString("")
        return "${ts}_$rnd"
    }

    /** 构造 4 个签名查询参数 */
    fun buildQueryParams(): Map<String, String> {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val nonce = generateNonce()
        // Keys are joined alphabetically and the secret is appended with no separator. The
        // timestamp is in seconds while the nonce prefix is in milliseconds, e.g. 1700000000
        // versus 1700000000123_x.
        val sign = Md5.md5Hex(
            "app_key=$APP_KEY&nonce=$nonce&timestamp=$timestamp$APP_SECRET"
        ).lowercase()
        return linkedMapOf(
            "app_key" to APP_KEY,
            "timestamp" to timestamp,
            "nonce" to nonce,
            "sign" to sign,
        )
    }
}
