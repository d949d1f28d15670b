/*
 * Sends ID-card and handwriting images to a cloud OCR endpoint and turns the JSON replies into
 * result objects. Each public OCR call compresses the image file to JPEG and Base64-encodes it
 * into a JSON payload. It then passes the payload to callOcr, which signs the request with the
 * current Unix-second timestamp, posts it, and splits the reply's Response object into either data
 * or an error message. Compression and service failures come back in the result's rawError field
 * instead of being thrown. qualityMessage, warnMessage and normalizeDate are stateless helpers for
 * reading an ID-card result.
 */
package com.cyrelio.auth.tencent

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.util.ImageCompress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object TencentOcrService {

    private const val TAG = "TencentOCR"

    data class IdCardOcrResult(
        val name: String,
        val idNum: String,
        val sex: String,
        val nation: String,
        val birth: String,
        val address: String,
        val authority: String,
        val validDate: String,
        val quality: Int,
        val warnInfos: List<Int>,
        val requestId: String,
        val rawError: String?,
    ) {
        /**
         * Callers should check this before using the fields, because every error result carries
         * empty strings, quality 0 and no warnings.
         */
        val isError: Boolean get() = rawError != null
    }

    data class HandwritingOcrResult(
        val text: String,
        val rawError: String?,
    ) {
        val isError: Boolean get() = rawError != null
    }

    suspend fun idCardOcr(
        imagePath: String,
        cardSide: String,
    ): IdCardOcrResult = withContext(Dispatchers.IO) {
        // A null from compressJpeg counts as failure, so the call returns an empty result and no
        // request is sent.
        val compressed = ImageCompress.compressJpeg(imagePath, 1024, 50)
        if (compressed == null) {
            return@withContext IdCardOcrResult(
                name = "", idNum = "", sex = "", nation = "",
                birth = "", address = "", authority = "", validDate = "",
                quality = 0, warnInfos = emptyList(), requestId = "",
                rawError = "图片压缩失败",
            )
        }
        val base64 = ImageCompress.toBase64(compressed)
        // parseIdCardOcr later reads a Quality score and a WarnInfos list from AdvancedInfo, and
        // these flags are sent alongside that.
        val configObj = JsonObject().apply {
            addProperty("CropIdCard", false)
            addProperty("CropPortrait", false)
            addProperty("Quality", true)
            addProperty("BorderCheckWarn", true)
        }
        val payload = JsonObject().apply {
            addProperty("ImageBase64", base64)
            addProperty("CardSide", cardSide)
            // Config is added as a serialized string rather than as a nested object, so the
            // payload carries it as a single JSON string value.
            addProperty("Config", configObj.toString())
        }
        val resp = callOcr("IDCardOCR", payload.toString())
        if (resp.isError) {
            IdCardOcrResult(
                name = "", idNum = "", sex = "", nation = "",
                birth = "", address = "", authority = "", validDate = "",
                quality = 0, warnInfos = emptyList(), requestId = "",
                rawError = resp.error,
            )
        } else {
            parseIdCardOcr(resp.json)
        }
    }

    suspend fun handwritingOcr(imagePath: String): HandwritingOcrResult =
        withContext(Dispatchers.IO) {
            val compressed = ImageCompress.compressJpeg(imagePath, 1280, 90)
                ?: return@withContext HandwritingOcrResult("", "图片压缩失败")
            val base64 = ImageCompress.toBase64(compressed)
            val payload = JsonObject().apply {
                addProperty("ImageBase64", base64)
            }
            val resp = callOcr("GeneralHandwritingOCR", payload.toString())
            if (resp.isError) {
                HandwritingOcrResult("", resp.error)
            } else {
                val sb = StringBuilder()
                // Detections are joined in array order with no separator, so "ab" and "cd" become
                // "abcd". A reply without TextDetections gives empty text with a null error.
                resp.json?.getAsJsonArray("TextDetections")?.let { arr ->
                    for (item in arr) {
                        sb.append(item.asJsonObject.get("DetectedText").asString)
                    }
                }
                HandwritingOcrResult(sb.toString(), null)
            }
        }

    // ── 内部实现 ──

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()

    /**
     * callOcr sets exactly one of the two fields: json on success, error when the reply holds an
     * Error object.
     */
    private data class OcrResponse(val json: JsonObject?, val error: String?) {
        val isError: Boolean get() = error != null
    }

    private suspend fun callOcr(action: String, payload: String): OcrResponse =
        withContext(Dispatchers.IO) {
            // The same seconds value goes into both the signature and the X-TC-Timestamp header,
            // so the two agree.
            val timestamp = System.currentTimeMillis() / 1000
            // The signature is computed over this exact payload string, so the body posted below
            // must be the same string, unchanged.
            val auth = Tc3Signer.buildAuthorization(payload, action, timestamp)
            val request = Request.Builder()
                .url("https://ocr.tencentcloudapi.com/")
                .post(payload.toRequestBody(JSON))
                .addHeader("Authorization", auth)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Host", "ocr.tencentcloudapi.com")
                .addHeader("X-TC-Action", action)
                .addHeader("X-TC-Version", "2018-11-19")
                .addHeader("X-TC-Timestamp", timestamp.toString())
                .addHeader("X-TC-Region", "ap-guangzhou")
                .build()

            Log.d(TAG, "$action 请求")
            // execute blocks the IO thread until the reply arrives, and use closes the response
            // after the body is read.
            ApiClient.sharedOkHttp.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string()
                Log.d(TAG, "$action 响应 code=${response.code}")
                // If the reply has no Response object, respObj is null and the call counts as
                // success with null json. parseIdCardOcr then reports the empty-response error,
                // while handwriting OCR returns empty text.
                val respObj = JsonParser.parseString(bodyStr ?: "").asJsonObject
                    .getAsJsonObject("Response")
                if (respObj != null && respObj.has("Error")) {
                    val errObj = respObj.getAsJsonObject("Error")
                    // When Error has no Message, a generic OCR error text is used so that error
                    // stays non-null.
                    val msg = errObj?.get("Message")?.asString ?: "OCR 错误"
                    OcrResponse(null, msg)
                } else {
                    OcrResponse(respObj, null)
                }
            }
        }

    private fun parseIdCardOcr(json: JsonObject?): IdCardOcrResult {
        if (json == null) return IdCardOcrResult(
            name = "", idNum = "", sex = "", nation = "",
            birth = "", address = "", authority = "", validDate = "",
            quality = 0, warnInfos = emptyList(), requestId = "",
            rawError = "空响应",
        )
        // Each missing field becomes an empty string rather than failing the whole parse.
        val name = json.get("Name")?.asString ?: ""
        val idNum = json.get("IdNum")?.asString ?: ""
        val sex = json.get("Sex")?.asString ?: ""
        val nation = json.get("Nation")?.asString ?: ""
        val birth = json.get("Birth")?.asString ?: ""
        val address = json.get("Address")?.asString ?: ""
        val authority = json.get("Authority")?.asString ?: ""
        val validDate = json.get("ValidDate")?.asString ?: ""
        val requestId = json.get("RequestId")?.asString ?: ""

        // Quality starts at 100 when AdvancedInfo or its Quality entry is absent, so
        // qualityMessage returns null in that case.
        var quality = 100
        var warnInfos: MutableList<Int> = mutableListOf()
        // AdvancedInfo arrives as a JSON string, so it is parsed a second time.
        val advStr = json.get("AdvancedInfo")?.asString
        if (!advStr.isNullOrBlank()) {
            val adv = JsonParser.parseString(advStr).asJsonObject
            quality = adv.get("Quality")?.asInt ?: quality
            adv.getAsJsonArray("WarnInfos")?.let { arr ->
                for (el in arr) warnInfos.add(el.asInt)
            }
        }

        return IdCardOcrResult(
            name = name, idNum = idNum, sex = sex, nation = nation,
            birth = birth, address = address, authority = authority, validDate = validDate,
            quality = quality, warnInfos = warnInfos, requestId = requestId,
            rawError = null,
        )
    }

    /**
     * Scores below 70 produce the retake message: 69 gives the message, while 70 gives null.
     */
    fun qualityMessage(quality: Int): String? =
        if (quality < 70) "身份证不清晰请重新拍摄" else null

    fun warnMessage(warnInfos: List<Int>): String? {
        if (warnInfos.isEmpty()) return null
        // Only the first warning code decides the message. For [-9107, -9105], the reflection
        // message is returned, and an unlisted first code returns null even if later codes are
        // listed.
        return when (warnInfos.first()) {
            -9105 -> "身份证被遮挡"
            -9106 -> "疑似PS痕迹"
            -9107 -> "身份证反光"
            -9108, -9102 -> "疑似复印件"
            -9103 -> "疑似翻拍"
            -9101 -> "身份证边框不完整"
            else -> null
        }
    }

    /**
     * Dots, dashes and spaces are removed, so "2010.01.01-2030.01.01" becomes "2010010120300101".
     */
    fun normalizeDate(s: String): String = s.replace(".", "").replace("-", "").replace(" ", "").trim()
}
