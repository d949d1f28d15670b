/*
 * Fetches a signed configuration from a remote endpoint, checks it, stores the raw base64 payload
 * through AppConfig and copies its fields into the mutable dynamic fields of TencentConfig.
 * initFromCache applies only a saved payload that passes isValid, so it can run at startup before
 * any fetch succeeds. get reads the same cache without touching TencentConfig. A failed or invalid
 * fetch returns before saving or applying, so the cache and TencentConfig keep their earlier
 * values.
 */
package com.cyrelio.auth.config

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.AuthSign
import com.cyrelio.auth.tencent.TencentConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * 商家动态配置服务
 *
 * 用法:
 *   - 启动时: AppConfigService.initFromCache(context)  (仅应用本地缓存)
 *   - 网络可用时: AppConfigService.fetchAndCache(context) // suspend
 */
object AppConfigService {
    private const val TAG = "AppConfigService"
    private const val URL = "https://api.vendor.example/open/auth-app/sdk-config"

    /** 启动时先用本地缓存应用到 TencentConfig / 后续调用方读 */
    fun initFromCache(ctx: Context) {
        // With nothing cached, TencentConfig keeps whatever values it already holds.
        val cached = AppConfig.load(ctx) ?: return
        if (!cached.isValid()) return
        applyToTencentConfig(cached)
    }

    /** 拉取最新配置 + 缓存 + 应用 */
    suspend fun fetchAndCache(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val urlBuilder = URL.toHttpUrl().newBuilder()
            // addQueryParameter percent-encodes each signing key and value.
            for ((k, v) in AuthSign.buildQueryParams()) {
                urlBuilder.addQueryParameter(k, v)
            }
            val req = Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build()

            // use closes the response on every path, including the early false returns inside the
            // block.
            ApiClient.sharedOkHttp.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string()
                // 响应体含密钥配置, 只记录状态码
                Log.d(TAG, "响应 code=${resp.code}")
                if (!resp.isSuccessful) return@withContext false
                // An empty body parses to a JSON null, so asJsonObject throws and the catch below
                // returns false.
                val root = JsonParser.parseString(bodyStr.orEmpty()).asJsonObject
                // The business code in the body is checked separately from the HTTP status; a
                // missing code gives null, which is not 200.
                if (root.get("code")?.asInt != 200) return@withContext false
                val dataBase64 = root.get("data")?.asString ?: return@withContext false
                val cfg = AppConfig.decode(dataBase64) ?: return@withContext false
                if (!cfg.isValid()) return@withContext false

                // The base64 string is stored rather than the decoded object, so AppConfig.load
                // decodes it again on the next start.
                AppConfig.save(ctx, dataBase64)
                applyToTencentConfig(cfg)
                Log.i(TAG, "配置已缓存并应用")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "拉取异常: ${e.message}", e)
            false
        }
    }

    /** 读取已缓存的配置, 缓存缺失或无效时返回默认配置 */
    fun get(ctx: Context): AppConfig = AppConfig.load(ctx)?.takeIf { it.isValid() } ?: AppConfig()

    /**
     * Every field is overwritten, blank values included.
     */
    private fun applyToTencentConfig(cfg: AppConfig) {
        TencentConfig.dynamicSecretId  = cfg.tencentSecretId
        TencentConfig.dynamicSecretKey = cfg.tencentSecretKey
        TencentConfig.dynamicCosBucket = cfg.cosBucket
        TencentConfig.dynamicCosRegion = cfg.cosRegion
        // If bucket or region is blank, dynamicCosHost keeps its previous value.
        if (cfg.cosBucket.isNotBlank() && cfg.cosRegion.isNotBlank()) {
            TencentConfig.dynamicCosHost = "${cfg.cosBucket}.cos.${cfg.cosRegion}.myqcloud.com"
        }
        TencentConfig.dynamicZrgkAppId     = cfg.zrgkAppId
        TencentConfig.dynamicZrgkAppKey    = cfg.zrgkAppKey
        TencentConfig.dynamicZrgkAppSecret = cfg.zrgkAppSecret
        TencentConfig.dynamicZrgkIp        = cfg.zrgkIp
        TencentConfig.dynamicZrgkPort      = cfg.zrgkPort
    }
}
