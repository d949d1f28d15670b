package com.cyrelio.auth.tencent

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 腾讯云 API 3.0 签名 v3（TC3-HMAC-SHA256），服务 ocr，POST / 到 ocr.tencentcloudapi.com。
 * 签名头为 content-type、host、x-tc-action，与 TencentOcrService.callOcr 发出的请求头一致。
 */
object Tc3Signer {
    private const val ALGORITHM = "TC3-HMAC-SHA256"
    private const val SERVICE = "ocr"
    private const val HOST = "ocr.tencentcloudapi.com"
    private const val CONTENT_TYPE = "application/json; charset=utf-8"
    private const val SIGNED_HEADERS = "content-type;host;x-tc-action"

    /** [timestamp] 为秒，须与 X-TC-Timestamp 相同；凭证范围的日期取其 UTC 日期。 */
    fun buildAuthorization(payload: String, action: String, timestamp: Long): String {
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timestamp * 1000))
        val canonicalRequest = "POST\n/\n\n" +
            "content-type:$CONTENT_TYPE\nhost:$HOST\nx-tc-action:${action.lowercase()}\n\n" +
            "$SIGNED_HEADERS\n${sha256Hex(payload)}"
        val scope = "$date/$SERVICE/tc3_request"
        val stringToSign = "$ALGORITHM\n$timestamp\n$scope\n${sha256Hex(canonicalRequest)}"

        val secretDate = hmac256(("TC3" + TencentConfig.SECRET_KEY).toByteArray(Charsets.UTF_8), date)
        val secretService = hmac256(secretDate, SERVICE)
        val secretSigning = hmac256(secretService, "tc3_request")
        val signature = hmac256(secretSigning, stringToSign).joinToString("") { "%02x".format(it) }

        return "$ALGORITHM Credential=${TencentConfig.SECRET_ID}/$scope, " +
            "SignedHeaders=$SIGNED_HEADERS, Signature=$signature"
    }

    private fun hmac256(key: ByteArray, data: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data.toByteArray(Charsets.UTF_8))
    }

    private fun sha256Hex(data: String): String =
        MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
