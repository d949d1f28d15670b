/*
 * Holds the remote SDK config, which is stored as a Base64 string in SharedPreferences. load reads
 * that string and hands it to decode, which turns the Base64 into JSON with snake_case keys and
 * maps the keys onto the fields. A missing key becomes an empty string or 0. The eff getters swap
 * such blank values for the companion constants. isValid needs only zrgkAppId, both Tencent keys
 * and the COS fields to be non-blank, since the other zrgk values have fallbacks.
 */
package com.cyrelio.auth.config

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * 远程配置数据结构，由 Base64 编码的 JSON 解码得到。
 */
data class AppConfig(
    // ── 政融国科密钥 ──
    val zrgkAppId: String = "",
    val zrgkAppKey: String = "",
    val zrgkAppSecret: String = "",

    // ── 政融国科网络 ──
    val zrgkIp: String = "",
    val zrgkPort: Int = 0,

    // ── 腾讯云密钥 ──
    val tencentSecretId: String = "",
    val tencentSecretKey: String = "",

    // ── COS 存储 ──
    val cosBucket: String = "",
    val cosRegion: String = ""
) {

    /** 是否拥有完整的基本配置（至少是密钥） */
    fun isValid(): Boolean
        = zrgkAppId.isNotBlank()
                && tencentSecretId.isNotBlank()
                && tencentSecretKey.isNotBlank()
                && cosBucket.isNotBlank()
                && cosRegion.isNotBlank()

    /** zrgkAppId 取远程值，空则用 SDK 硬编码兜底 */
    val effZrgkAppId: String get() = zrgkAppId.ifBlank { FB_ZRGK_APP_ID }

    /** zrgkAppKey 取远程值，空则用 SDK 硬编码兜底 */
    val effZrgkAppKey: String get() = zrgkAppKey.ifBlank { FB_ZRGK_APP_KEY }

    /** zrgkAppSecret 取远程值，空则用 SDK 硬编码兜底 */
    val effZrgkAppSecret: String get() = zrgkAppSecret.ifBlank { FB_ZRGK_APP_SECRET }

    /** zrgkIp 取远程值，空则用 SDK 硬编码兜底 */
    val effZrgkIp: String get() = zrgkIp.ifBlank { FB_ZRGK_IP }

    /** zrgkPort 取远程值，0 则用 SDK 硬编码兜底 */
    val effZrgkPort: Int get() = if (zrgkPort != 0) zrgkPort else FB_ZRGK_PORT

    /**
     * Holds the fallback values plus the helpers that persist and decode the raw string.
     */
    companion object {
        /** 硬编码兜底参数，远程值为空时使用 */

        /** 政融国科密钥 */
        const val FB_ZRGK_APP_ID     = "YOUR_ZRGK_APP_ID"

        const val FB_ZRGK_APP_KEY    = "YOUR_ZRGK_APP_KEY"

        const val FB_ZRGK_APP_SECRET = "YOUR_ZRGK_APP_SECRET"

        /** 政融国科网络 */
        const val FB_ZRGK_IP         = "zrgk.example"

        const val FB_ZRGK_PORT       = 9999

        /**
         * SP_NAME is public while KEY_RAW is private, so other code can open the same preferences
         * file but not read the key directly.
         */
        const val SP_NAME = "app_sdk_config"
        private const val KEY_RAW = "config_base64"
        private val gson = Gson()

        /** 从 SharedPreferences 读取并解码缓存的配置 */
        fun load(ctx: Context): AppConfig? {
            // Returns null if nothing was saved or the saved string no longer decodes. The string
            // is decoded again on every call.
            val b64 = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(KEY_RAW, null) ?: return null
            return decode(b64)
        }

        /** 将 Base64 解码为 AppConfig */
        fun decode(base64Str: String): AppConfig? {
            // Any failure here gives null instead of a partial config, for example invalid Base64,
            // a root that is not a JSON object, or a non-numeric zrgk_port.
            return try {
                val bytes = decodeBase64(base64Str)
                val json = String(bytes, Charsets.UTF_8)
                val obj = JsonParser.parseString(json).asJsonObject
                // A missing key yields "" or 0, which isValid and the eff getters treat as absent.
                AppConfig(
                    zrgkAppId       = obj.get("zrgk_app_id")?.asString ?: "",
                    zrgkAppKey      = obj.get("zrgk_app_key")?.asString ?: "",
                    zrgkAppSecret   = obj.get("zrgk_app_secret")?.asString ?: "",
                    zrgkIp          = obj.get("zrgk_ip")?.asString ?: "",
                    zrgkPort        = obj.get("zrgk_port")?.asInt ?: 0,
                    tencentSecretId = obj.get("tencent_secret_id")?.asString ?: "",
                    tencentSecretKey= obj.get("tencent_secret_key")?.asString ?: "",
                    cosBucket       = obj.get("cos_bucket")?.asString ?: "",
                    cosRegion       = obj.get("cos_region")?.asString ?: ""
                )
            } catch (e: Exception) {
                null
            }
        }

        /**
         * 将 Base64 字符串保存到缓存
         */
        fun save(ctx: Context, base64Str: String) {
            // apply writes asynchronously. The string is stored without checking that it decodes.
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_RAW, base64Str).apply()
        }

        /** 解码 Base64，先尝试 NO_WRAP，失败用 NO_WRAP | URL_SAFE */
        private fun decodeBase64(b64: String): ByteArray {
            return try {
                // require throws on '-' or '_', so URL-safe input like "ab-c" goes straight to the
                // fallback decode.
                require(!b64.contains('-') && !b64.contains('_'))
                Base64.decode(b64, Base64.NO_WRAP)
            } catch (_: Exception) {
                // This is also reached when the standard decode rejects the input. If this decode
                // throws too, decode catches the exception and returns null.
                Base64.decode(b64, Base64.NO_WRAP or Base64.URL_SAFE)
            }
        }
    }

}
