// Stand-in for Tencent Cloud OCR (ocr.tencentcloudapi.com, API 3.0): checks the TC3-HMAC-SHA256 Authorization with
// the secret the sdk-config stand-in hands out; IDCardOCR answers the data file's ID card with a quality computed
// from the image sent; GeneralHandwritingOCR answers the card holder's name (the signature) when the image has ink.
package stubs.servers

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.sqrt
import stubs.servers.StubServers.digest
import stubs.servers.StubServers.hex
import stubs.servers.StubServers.hmac
import stubs.servers.StubServers.str

object OcrStub {
    private val AUTH = Regex("TC3-HMAC-SHA256 Credential=([^/]+)/([^/]+)/([^/]+)/tc3_request, SignedHeaders=([^,]+), Signature=([0-9a-f]+)")

    fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val resp = JsonObject()
        val err = signError(ex, body)
        if (err != null) {
            resp.add("Error", JsonObject().apply { addProperty("Code", err.first); addProperty("Message", err.second) })
        } else {
            answer(ex.requestHeaders.getFirst("X-TC-Action"), JsonParser.parseString(body.decodeToString()).asJsonObject, resp)
        }
        resp.addProperty("RequestId", UUID.randomUUID().toString())
        StubServers.sendJson(ex, JsonObject().apply { add("Response", resp) })
    }

    private fun answer(action: String?, req: JsonObject, resp: JsonObject) {
        fun error(code: String, msg: String) =
            resp.add("Error", JsonObject().apply { addProperty("Code", code); addProperty("Message", msg) })
        val quality = quality(req.str("ImageBase64")) ?: return error("FailedOperation.ImageDecodeFailed", "图片解码失败")
        val card = StubServers.data.getAsJsonObject("idCard")
        when (action) {
            "IDCardOCR" -> {
                val front = req.str("CardSide").ifEmpty { "FRONT" } == "FRONT"
                val born = card.str("born")
                fun side(isFront: Boolean, v: String) = if (isFront == front) v else ""
                resp.addProperty("Name", side(true, card.str("name")))
                resp.addProperty("Sex", side(true, card.str("sex")))
                resp.addProperty("Nation", side(true, card.str("nation")))
                resp.addProperty("Birth", side(true, "${born.take(4)}/${born.substring(4, 6).toInt()}/${born.substring(6).toInt()}"))
                resp.addProperty("Address", side(true, card.str("address")))
                resp.addProperty("IdNum", side(true, card.str("id")))
                resp.addProperty("Authority", side(false, card.str("issue")))
                resp.addProperty("ValidDate", side(false, listOf(card.str("startDate"), card.str("endDate"))
                    .joinToString("-") { "${it.take(4)}.${it.substring(4, 6)}.${it.substring(6)}" }))
                // Only the Quality flag of Config is honoured; crop flags such as CropPortrait,
                // which make Tencent's service add cropped images to AdvancedInfo, are ignored.
                val cfg = JsonParser.parseString(req.str("Config").ifEmpty { "{}" }).asJsonObject
                resp.addProperty("AdvancedInfo", JsonObject().apply {
                    if (cfg.get("Quality")?.asBoolean == true) addProperty("Quality", quality)
                    // WarnInfos is always empty, so no copy, reflection or occlusion warnings come
                    // back, though Tencent's service can report them.
                    add("WarnInfos", JsonArray())
                }.toString())
            }
            "GeneralHandwritingOCR" -> {
                if (quality < 70) return error("FailedOperation.ImageNoText", "图片中未检测到文本")
                resp.add("TextDetections", JsonArray().apply {
                    add(JsonObject().apply { addProperty("DetectedText", card.str("name")); addProperty("Confidence", quality) })
                })
            }
            else -> error("InvalidAction", "接口不存在: $action")
        }
    }

    /** Scores contrast 0..100 from the luminance spread (a nearly uniform picture scores low); null if not an image. */
    private fun quality(b64: String): Int? {
        val img = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))) }.getOrNull() ?: return null
        val lum = ArrayList<Double>()
        for (y in 0 until img.height step maxOf(1, img.height / 64)) for (x in 0 until img.width step maxOf(1, img.width / 64)) {
            val p = img.getRGB(x, y)
            lum.add(0.299 * (p shr 16 and 255) + 0.587 * (p shr 8 and 255) + 0.114 * (p and 255))
        }
        val mean = lum.average()
        return minOf(100, (sqrt(lum.sumOf { (it - mean) * (it - mean) } / lum.size) * 100 / 32).toInt())
    }

    /** Recomputes the TC3-HMAC-SHA256 signature (service ocr) from the request; null when it matches. */
    private fun signError(ex: HttpExchange, body: ByteArray): Pair<String, String>? {
        val cfg = StubServers.config()
        val m = AUTH.matchEntire(ex.requestHeaders.getFirst("Authorization").orEmpty())
            ?: return "AuthFailure.SignatureFailure" to "Authorization 格式错误"
        val (id, date, service, signed, signature) = m.destructured
        // Only the credential date is compared with the UTC day of X-TC-Timestamp; the timestamp
        // is never checked against the clock, whereas Tencent Cloud rejects requests whose
        // timestamp is too far from server time.
        val ts = ex.requestHeaders.getFirst("X-TC-Timestamp")?.toLongOrNull() ?: 0
        val day = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ts * 1000)
        if (id != cfg.str("tencent_secret_id")) return "AuthFailure.SecretIdNotFound" to "密钥不存在"
        if (service != "ocr" || date != day || !signed.split(';').containsAll(listOf("content-type", "host")))
            return "AuthFailure.SignatureFailure" to "凭证范围无效"
        val headers = signed.split(';').joinToString("") { "$it:${ex.requestHeaders.getFirst(it).orEmpty().trim().lowercase()}\n" }
        val canonical = "${ex.requestMethod}\n${ex.requestURI.path}\n${ex.requestURI.rawQuery.orEmpty()}\n$headers\n$signed\n" +
            hex(digest("SHA-256", body))
        val toSign = "TC3-HMAC-SHA256\n$ts\n$date/ocr/tc3_request\n${hex(digest("SHA-256", canonical.toByteArray()))}"
        var key = "TC3${cfg.str("tencent_secret_key")}".toByteArray()
        for (part in listOf(date, "ocr", "tc3_request")) key = hmac("HmacSHA256", key, part)
        return if (hex(hmac("HmacSHA256", key, toSign)) == signature) null else "AuthFailure.SignatureFailure" to "签名验证失败"
    }
}
