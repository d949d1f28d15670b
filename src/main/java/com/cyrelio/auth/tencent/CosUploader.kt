/*
 * Uploads images, raw files and videos to a Tencent COS bucket, one signed PUT request per upload.
 * uploadImage and uploadFile turn a local path into bytes and pass them to uploadBytes, while
 * uploadVideoAttachment passes the file to OkHttp as its body. Both paths build an object key,
 * sign it with buildAuthorization, send it on the shared OkHttp client, and return the object URL
 * only after a 2xx response. Signing chains cosEncode, sha1Hex and hmacSha1Hex with the
 * TencentConfig credentials, and no state is kept between calls.
 */
package com.cyrelio.auth.tencent

import android.util.Log
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.util.ImageCompress
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 手写 COS 文件上传：
 *   1. 用 TencentConfig 中的 secretId / secretKey 签名 PUT 请求（限定 Content-Type + Host）。
 *   2. PUT 到 https://${COS_HOST}/{key}
 *   3. 返回上传后的 COS URL。
 */
object CosUploader {

    private const val TAG = "CosUploader"
    /**
     * Signature lifetime in seconds; with now=1000 the signed window becomes "1000;4600".
     */
    private const val EXPIRE_SECONDS = 3600L

    /** 文件类型 + 目标上传目录 */
    enum class CosType(val prefix: String, val ext: String, val contentType: String) {
        IDCARD     ("idcard",     "jpg", "image/jpeg"),
        COMMITMENT ("commitment", "jpg", "image/jpeg"),
        VIDEO      ("video",      "mp4", "video/mp4"),
        ATTACHMENT ("attachment", "jpg", "image/jpeg"),
    }

    /** 上传图片：压缩后上传。 */
    suspend fun uploadImage(localPath: String, type: CosType): String = withContext(Dispatchers.IO) {
        // A null result from the compressor aborts with an exception instead of uploading nothing.
        val compressed = ImageCompress.compressJpeg(localPath, 1280, 70)
            ?: throw IllegalStateException("图片压缩失败: $localPath")
        uploadBytes(compressed, type)
    }

    /** 上传文件：不转码，直接推原始文件。 */
    suspend fun uploadFile(localPath: String, type: CosType): String = withContext(Dispatchers.IO) {
        // Reads the whole file into memory first, unlike uploadVideoAttachment, which hands the
        // File itself to OkHttp.
        val bytes = File(localPath).readBytes()
        uploadBytes(bytes, type)
    }

    // -------- internal --------

    internal suspend fun uploadBytes(bytes: ByteArray, type: CosType): String =
        withContext(Dispatchers.IO) {
            val key = buildObjectKey(type)
            val path = "/$key"
            val fullUrl = "https://${TencentConfig.COS_HOST}$path"
            // The signature covers only method, path, Content-Type and Host, so the headers set
            // below must carry exactly the same content type and host, or the server's recomputed
            // signature will not match.
            val authorization = buildAuthorization(
                method = "put",
                path = path,
                contentType = type.contentType,
                host = TencentConfig.COS_HOST,
            )
            Log.d(TAG, "上传 → $fullUrl  size=${bytes.size}")

            val request = Request.Builder()
                .url(fullUrl)
                .put(bytes.toRequestBody(type.contentType.toMediaType()))
                .addHeader("Authorization", authorization)
                .addHeader("Content-Type", type.contentType)
                .addHeader("Host", TencentConfig.COS_HOST)
                .build()

            // execute blocks, which is why the work runs on Dispatchers.IO; use closes the
            // response even when the non-2xx branch throws.
            ApiClient.sharedOkHttp.newCall(request).execute().use { resp ->
                val body = resp.body?.string()
                Log.d(TAG, "响应 code=${resp.code} body=$body")
                if (!resp.isSuccessful) {
                    throw IllegalStateException("COS 上传失败: ${resp.code} $body")
                }
            }
            // Reached only after a successful response, and returns the same URL that was signed
            // and uploaded to.
            fullUrl
        }

    /** 上传视频附件：/attachment/{随机名}.mp4，原样返回 COS URL，不压缩。 */
    suspend fun uploadVideoAttachment(localPath: String): String = withContext(Dispatchers.IO) {
        val file = File(localPath)
        // Uses a fixed attachment/ prefix and .mp4 extension instead of a CosType, but the same
        // signing and request scheme as uploadBytes.
        val key = "attachment/${buildRandomName()}.mp4"
        val path = "/$key"
        val fullUrl = "https://${TencentConfig.COS_HOST}$path"
        val authorization = buildAuthorization(
            method = "put",
            path = path,
            contentType = "video/mp4",
            host = TencentConfig.COS_HOST,
        )
        Log.d(TAG, "上传视频附件 → $fullUrl  size=${file.length()}")

        val request = Request.Builder()
            .url(fullUrl)
            .put(file.asRequestBody("video/mp4".toMediaType()))
            .addHeader("Authorization", authorization)
            .addHeader("Content-Type", "video/mp4")
            .addHeader("Host", TencentConfig.COS_HOST)
            .build()

        ApiClient.sharedOkHttp.newCall(request).execute().use { resp ->
            val body = resp.body?.string()
            Log.d(TAG, "响应 code=${resp.code} body=$body")
            if (!resp.isSuccessful) throw IllegalStateException("COS 上传失败: ${resp.code} $body")
        }
        fullUrl
    }

    /** `<uuid8>_<4hex>_<ts>` */
    private fun buildRandomName(): String {
        val uuid8 = (0 until 8).joinToString("") {
            ((System.nanoTime() and 0xFFFF).toInt()).toString(16)
        }
        val random = (0 until 4).joinToString("") { ((it * 7 + 3) and 0xF).toString(16) }
        val ts = System.currentTimeMillis() / 1000
        return "${uuid8}_${random}_$ts"
    }

    /** `<prefix>/<uuid8>_<rnd4>_<ts>.<ext>` */
    private fun buildObjectKey(type: CosType): String {
        val namePart = buildRandomName()
        // With IDCARD the key looks like idcard/<name>.jpg, and the path built from it is signed
        // exactly as written.
        return "${type.prefix}/$namePart.${type.ext}"
    }

    // -------- SHA1 签名 --------
    //
    // 拼接的是 "content-type=..&host=.." — 单个 `&` 分隔、
    // header 顺序为字母序（content-type 先于 host）。
    //
    // COS 要求 header 值用 RFC3986 编码：
    //   - `/` → `%2F`
    //   - space → `%20`（不是 `+`）
    //   - ~ 保留，其余按 UTF-8 hex 转义

    fun buildAuthorization(
        method: String,
        path: String,
        contentType: String,
        host: String,
    ): String {
        // Sign time and key time share one window from now to now+EXPIRE_SECONDS, written as
        // "start;end".
        val now = System.currentTimeMillis() / 1000
        val expire = now + EXPIRE_SECONDS
        val keyTime = "$now;$expire"

        // The signing key is the hex HMAC-SHA1 of the key time under the secret key, and that hex
        // string, not raw bytes, keys the final HMAC.
        val signKey = hmacSha1Hex(keyTime, TencentConfig.SECRET_KEY)

        // header 列表按键名排序，参数列表为空
        val encContentType = cosEncode(contentType)
        val encHost = cosEncode(host)
        val headerList = "content-type;host"
        // Lines are method, path, an empty parameter line, then the header line, each ending in a
        // newline; the header names must match headerList in both name and order.
        val httpString =
            "$method\n$path\n\n" +
            "content-type=$encContentType&host=$encHost\n"
        val sha1HttpString = sha1Hex(httpString)
        val stringToSign = "sha1\n$keyTime\n$sha1HttpString\n"
        val signature = hmacSha1Hex(stringToSign, signKey)

        // q-sign-time and q-key-time carry the same window, and q-url-param-list stays empty
        // because no query parameters were signed.
        return "q-sign-algorithm=sha1" +
                "&q-ak=${TencentConfig.SECRET_ID}" +
                "&q-sign-time=$keyTime" +
                "&q-key-time=$keyTime" +
                "&q-header-list=$headerList" +
                "&q-url-param-list=" +
                "&q-signature=$signature"
    }

    /**
     * COS RFC3986 编码：
     *   A-Z a-z 0-9 . _ - ~ 保留，其余 UTF-8 百分编码，`/` → `%2F`。
     * Java 的 `URLEncoder` 把空格编码成 `+`，需要替换为 `%20`。
     */
    private fun cosEncode(input: String): String {
        val sb = StringBuilder()
        for (ch in input) {
            when {
                ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' ||
                ch == '.' || ch == '_' || ch == '-' || ch == '~' -> sb.append(ch)
                ch == '/' -> sb.append("%2F")
                else -> {
                    // Covers every other character, including non-ASCII ones as UTF-8 bytes, so
                    // 'é' becomes %C3%A9, and a space becomes %20 after the replacement.
                    val hex = URLEncoder.encode(ch.toString(), "UTF-8").replace("+", "%20")
                    sb.append(hex)
                }
            }
        }
        return sb.toString()
    }

    private fun hmacSha1Hex(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        // The key string's UTF-8 bytes form the HMAC key, so a hex signKey is used as its ASCII
        // characters, not decoded bytes.
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        // %02x formats each byte as two lowercase hex digits, negative bytes included, giving 40
        // characters for SHA-1's 20 bytes.
        return mac.doFinal(data.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun sha1Hex(data: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        return md.digest(data.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
