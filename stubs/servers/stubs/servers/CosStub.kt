// Stand-in for the Tencent COS bucket (<bucket>.cos.<region>.myqcloud.com): PUT checks the q-sign-* Authorization
// against the secret id/key the sdk-config stand-in hands out and stores the bytes; GET (public read) returns them.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import stubs.servers.StubServers.digest
import stubs.servers.StubServers.hex
import stubs.servers.StubServers.hmac
import stubs.servers.StubServers.str

object CosStub {
    fun handle(ex: HttpExchange, key: String) {
        // Only PUT and GET are served; COS also answers HEAD, DELETE and other object requests,
        // which get 405 here.
        when (ex.requestMethod) {
            "PUT" -> {
                val err = signError(ex)
                if (err != null) return error(ex, 403, "SignatureDoesNotMatch", err)
                val bytes = ex.requestBody.readBytes()
                StubServers.cosMap[key] = ex.requestHeaders.getFirst("Content-Type").orEmpty() to bytes
                ex.responseHeaders.set("ETag", "\"${hex(digest("MD5", bytes))}\"")
                StubServers.send(ex, 200, "application/xml", ByteArray(0))
            }
            "GET" -> {
                val obj = StubServers.cosMap[key] ?: return error(ex, 404, "NoSuchKey", "The specified key does not exist.")
                StubServers.send(ex, 200, obj.first, obj.second)
            }
            else -> error(ex, 405, "MethodNotAllowed", ex.requestMethod)
        }
    }

    private fun error(ex: HttpExchange, status: Int, code: String, msg: String) = StubServers.send(ex, status, "application/xml",
        "<?xml version='1.0' encoding='utf-8' ?><Error><Code>$code</Code><Message>$msg</Message></Error>".toByteArray())

    /** Recomputes the COS request signature (sha1) from the request; null when it matches. */
    private fun signError(ex: HttpExchange): String? {
        val a = ex.requestHeaders.getFirst("Authorization").orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val cfg = StubServers.config()
        if (a["q-sign-algorithm"] != "sha1" || a["q-ak"] != cfg.str("tencent_secret_id")) return "q-ak 或算法无效"
        val q = StubServers.query(ex).mapKeys { it.key.lowercase() }
        fun list(names: String?, value: (String) -> String?) = names.orEmpty().split(';').filter { it.isNotEmpty() }
            .joinToString("&") { "$it=${encode(value(it).orEmpty())}" }
        val params = list(a["q-url-param-list"]) { q[it] }
        val headers = list(a["q-header-list"]) { ex.requestHeaders.getFirst(it) }
        val http = "${ex.requestMethod.lowercase()}\n${ex.requestURI.path}\n$params\n$headers\n"
        // q-key-time and q-sign-time only feed the signature and are never compared with the
        // clock, so an expired signature still passes, unlike COS, which rejects it.
        val signKey = hex(hmac("HmacSHA1", cfg.str("tencent_secret_key").toByteArray(), a["q-key-time"].orEmpty()))
        val toSign = "sha1\n${a["q-sign-time"]}\n${hex(digest("SHA-1", http.toByteArray()))}\n"
        return if (hex(hmac("HmacSHA1", signKey.toByteArray(), toSign)) == a["q-signature"]) null else "签名不匹配"
    }

    /** RFC 3986: unreserved characters kept, everything else UTF-8 percent-encoded. */
    private fun encode(s: String) = s.toByteArray().joinToString("") { b ->
        val c = b.toInt().toChar()
        if (b >= 0 && (c.isLetterOrDigit() || c in "-_.~")) c.toString() else "%%%02X".format(b)
    }
}
