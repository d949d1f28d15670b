// Stand-in for the auth backend (api.authapp.example/open/auth-app/*, every ApiService call) and the vendor
// server (api.vendor.example: sdk-config, reader firmware file), answering from the orders and config in stub-data.json.
package stubs.servers

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.util.Base64
import java.util.Random
import stubs.servers.StubServers.digest
import stubs.servers.StubServers.hex
import stubs.servers.StubServers.str

object AuthBackend {
    private val STATUS_TEXT = mapOf(0 to "待认证", 1 to "待审核", 2 to "已认证", 3 to "已取消")
    /** The four auth steps; once all are in, a 待认证 order goes to 待审核. */
    private val STEPS = listOf("nfc_data", "id_card_front_url", "anti_fraud_url", "video_url")

    /** Checks AuthSign's app_key/timestamp/nonce/sign query parameters; null when they hold. */
    fun signError(ex: HttpExchange): String? {
        val q = StubServers.query(ex)
        val auth = StubServers.data.getAsJsonObject("auth")
        val ts = q["timestamp"].orEmpty()
        val nonce = q["nonce"].orEmpty()
        val sign = hex(digest("MD5", "app_key=${q["app_key"]}&nonce=$nonce&timestamp=$ts${auth.str("app_secret")}".toByteArray()))
        return when {
            q["app_key"] != auth.str("app_key") -> "app_key 无效"
            q["sign"] != sign -> "签名校验失败"
            else -> null
        }
    }

    private fun reply(ex: HttpExchange, code: Int, message: String, data: JsonElement? = null) =
        StubServers.sendJson(ex, JsonObject().apply {
            addProperty("code", code); addProperty("message", message); data?.let { add("data", it) }
        })

    fun sdkConfig(ex: HttpExchange) {
        signError(ex)?.let { return reply(ex, 401, it) }
        val b64 = Base64.getEncoder().encodeToString(StubServers.config().toString().toByteArray())
        reply(ex, 200, "success", JsonPrimitive(b64))
    }

    fun firmware(ex: HttpExchange) {
        val fw = StubServers.data.getAsJsonObject("firmware")
        // The firmware is pseudo-random bytes of the configured size drawn from a fixed seed, so
        // every download is byte-identical but is not a real reader image.
        val bytes = ByteArray(fw.get("size").asInt).also { Random(fw.get("seed").asLong).nextBytes(it) }
        StubServers.send(ex, 200, "application/octet-stream", bytes)
    }

    fun api(ex: HttpExchange, name: String) {
        val body = JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject
        if (name == "create-recharge" || name == "query-recharge") signError(ex)?.let { return reply(ex, 401, it) }
        val orders = StubServers.orderList
        if (name == "query-order") {
            val o = orders.firstOrNull { it.str("id_card_last4") == body.str("id_card_last4") && it.str("phone") == body.str("phone") }
                ?: return reply(ex, 404, "未查询到订单，请核对身份证后四位和手机号")
            return reply(ex, 200, "success", view(o))
        }
        val orderNo = body.str("order_no")
        val o = orders.firstOrNull { it.str("order_no") == orderNo } ?: return reply(ex, 404, "订单不存在")
        val status = o.get("auth_status").asInt
        when (name) {
            "upload-attachment" -> {
                val atts = o.getAsJsonArray("attachments")
                val i = atts.indexOfFirst { it.asJsonObject.str("key") == body.str("attachment_key") }
                if (i < 0) return reply(ex, 400, "附件不存在")
                atts[i].asJsonObject.apply {
                    addProperty("uploaded", true); addProperty("url", body.str("url")); addProperty("audit_status", 0); remove("audit_reason")
                }
                reply(ex, 200, "success", JsonObject().apply {
                    addProperty("id", (orders.indexOf(o) + 1) * 100 + i + 1); addProperty("order_id", orders.indexOf(o) + 1)
                })
            }
            "upload-nfc", "upload-id-card", "upload-anti-fraud", "upload-video" -> {
                val rec = StubServers.uploadMap.getOrPut(orderNo) { mutableMapOf() }
                for ((k, v) in body.entrySet()) if (k != "order_no" && !v.isJsonNull) rec[k] = v.asString
                if (status == 0 && STEPS.all { !rec[it].isNullOrEmpty() }) o.addProperty("auth_status", 1)
                reply(ex, 200, "success")
            }
            "refund-order" -> {
                if (o.str("phone") != body.str("phone") || o.str("id_card_last4") != body.str("id_card_last4"))
                    return reply(ex, 403, "手机号或身份证后四位与订单不符")
                if (status != 0 && status != 1) return reply(ex, 400, "订单${STATUS_TEXT[status] ?: "当前状态"}，不支持退单退款")
                o.addProperty("auth_status", 3)
                reply(ex, 200, "退单退款申请已提交", view(o))
            }
            "create-recharge" -> {
                val amount = o.str("recharge_amount").toDoubleOrNull() ?: 0.0
                if (amount <= 0) return reply(ex, 400, "该订单无需充值")
                val no = "R${orderNo}%03d".format(StubServers.rechargeMap.size + 1)
                val subject = "${o.str("product_name")} 预存话费"
                val rec = JsonObject().apply {
                    addProperty("recharge_no", no); addProperty("order_no", orderNo)
                    addProperty("amount", amount); addProperty("amount_text", "¥%.2f".format(amount))
                    addProperty("subject", subject); addProperty("pay_status", o.get("recharge_pay_status").asInt)
                    addProperty("order_str", "out_trade_no=$no&total_amount=%.2f&subject=%s".format(amount, URLEncoder.encode(subject, "UTF-8")))
                }
                StubServers.rechargeMap[no] = rec
                reply(ex, 200, "success", rec)
            }
            "query-recharge" -> {
                val rec = StubServers.rechargeMap[body.str("recharge_no")]?.takeIf { it.str("order_no") == orderNo }
                    ?: return reply(ex, 404, "充值单不存在")
                reply(ex, 200, "success", JsonObject().apply {
                    add("recharge_no", rec.get("recharge_no")); add("pay_status", rec.get("pay_status")); add("pay_time", null)
                })
            }
            else -> reply(ex, 404, "接口不存在: $name")
        }
    }

    /** The order as query-order answers it: without the lookup keys, with the texts for its state. */
    private fun view(o: JsonObject) = o.deepCopy().apply {
        remove("id_card_last4"); remove("phone")
        val amount = str("recharge_amount").toDoubleOrNull() ?: 0.0
        addProperty("auth_status_text", STATUS_TEXT[get("auth_status").asInt] ?: "")
        addProperty("recharge_amount_text", if (amount > 0) "¥%.2f".format(amount) else "无需预存")
        addProperty("recharge_pay_status_text",
            if (amount <= 0) "无需预存" else if (get("recharge_pay_status").asInt == 1) "已预存" else "未预存")
    }
}
