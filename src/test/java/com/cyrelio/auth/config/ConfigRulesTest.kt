/*
 * Tests AppConfig decoding and caching, and request signing, against StubServers. withStubData
 * writes an edited copy of the server data to a temporary file, points the stubs.data property at
 * it and resets the servers. Afterwards it clears the property, resets again and deletes the file,
 * even if block fails. Every test starts from TestSupport.servers.
 */
package com.cyrelio.auth.config

import com.cyrelio.auth.TestSupport
import com.cyrelio.auth.TestSupport.app
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.tencent.TencentConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.servers.StubServers

/** Runs [block] while the stand-ins answer from a copy of their data changed by [edit]. */
internal fun withStubData(edit: (JsonObject) -> Unit, block: () -> Unit) {
    val f = File.createTempFile("stub-data", ".json").apply { writeText(StubServers.stubData.also(edit).toString()) }
    System.setProperty("stubs.data", f.path)
    // reset sits inside try, so even a failure while loading the edited data restores the original
    // data.
    try { StubServers.reset(); block() } finally { System.clearProperty("stubs.data"); StubServers.reset(); f.delete() }
}

@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    @Before fun setUp() = TestSupport.servers()

    /**
     * A config travels as base64 of its JSON, and b64 builds such payloads with the standard
     * alphabet.
     */
    private fun b64(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())
    /**
     * This is read afresh from the current server data on every use.
     */
    private val stubConfig get() = StubServers.stubData.getAsJsonObject("config")

    @Test fun decodeRejectsBadInputAndDefaultsMissingKeys() {
        // The server's own config must decode and pass isValid; its port equals the port of the
        // decode server.
        val cfg = AppConfig.decode(b64(stubConfig.toString()))!!
        assertTrue(cfg.isValid())
        assertEquals("ap-guangzhou", cfg.cosRegion)
        assertEquals(StubServers.decodePort, cfg.effZrgkPort)
        // URL-safe alphabet ('-' here) is retried after the standard one fails.
        assertEquals("~~~", AppConfig.decode(Base64.getUrlEncoder().encodeToString("""{"zrgk_app_id":"~~~"}""".toByteArray()))?.zrgkAppId)
        // Text that is not base64, a JSON array and a non-numeric port each give null rather than
        // a partial config.
        assertNull(AppConfig.decode("@@ not base64 @@"))
        assertNull(AppConfig.decode(b64("[1]")))
        assertNull(AppConfig.decode(b64("""{"zrgk_port":"abc"}""")))
        // Missing keys decode to defaults: the region is empty and the eff getters fall back to
        // the FB_ constants, but without cos_region the config fails isValid.
        val partial = AppConfig.decode(b64("""{"zrgk_app_id":"a","tencent_secret_id":"i","tencent_secret_key":"k","cos_bucket":"b"}"""))!!
        assertFalse(partial.isValid())
        assertEquals("", partial.cosRegion)
        assertEquals(AppConfig.FB_ZRGK_PORT, partial.effZrgkPort)
        assertEquals(AppConfig.FB_ZRGK_IP, partial.effZrgkIp)
        assertEquals(AppConfig.FB_ZRGK_APP_KEY, partial.effZrgkAppKey)
    }

    @Test fun cacheKeepsOnlyValidConfig() {
        // With nothing cached, get returns a default AppConfig.
        assertEquals(AppConfig(), AppConfigService.get(app))
        AppConfig.save(app, "@@")
        assertNull(AppConfig.load(app))
        assertEquals(AppConfig(), AppConfigService.get(app))
        // A config that decodes but fails isValid is not used either.
        AppConfig.save(app, b64("""{"zrgk_app_id":"a","tencent_secret_id":"AKIDbad"}"""))
        assertEquals(AppConfig(), AppConfigService.get(app))
        TencentConfig.dynamicSecretId = "kept"
        AppConfigService.initFromCache(app)
        // initFromCache with no valid cache leaves values already applied in place, so SECRET_ID
        // still reads the dynamic id.
        assertEquals("kept", TencentConfig.SECRET_ID)

        TestSupport.config()
        // The answer carries the secret keys: the shared client logs its status, not the body.
        val raw = app.getSharedPreferences(AppConfig.SP_NAME, 0).getString("config_base64", null)!!
        assertTrue(ShadowLog.getLogs().none { raw in it.msg })
        val good = AppConfigService.get(app)
        assertEquals("AKIDstubTencent0001", good.tencentSecretId)
        // An answer whose config fails isValid replaces neither the cache nor the applied values.
        withStubData({ it.getAsJsonObject("config").apply { addProperty("tencent_secret_id", "AKIDbad"); remove("cos_region") } }) {
            assertFalse(runBlocking { AppConfigService.fetchAndCache(app) })
        }
        // Both the stored config and the applied secret id still match the earlier good config.
        assertEquals(good, AppConfigService.get(app))
        assertEquals("AKIDstubTencent0001", TencentConfig.SECRET_ID)
    }

    @Test fun authSignAcceptedAndTamperedRefused() {
        assertTrue(runBlocking { AppConfigService.fetchAndCache(app) })
        // create-recharge as ApiClient signs it, then with the signed query changed on the way out.
        fun recharge(tamper: (HttpUrl.Builder) -> Unit): JsonObject = ApiClient.sharedOkHttp.newBuilder()
            .addInterceptor { c -> c.proceed(c.request().newBuilder().url(c.request().url.newBuilder().also(tamper).build()).build()) }
            .build().newCall(Request.Builder().url(ApiClient.BASE_URL + "create-recharge")
                .post("""{"order_no":"AUTH202503010001"}""".toRequestBody("application/json".toMediaType())).build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        // newBuilder keeps the shared client's interceptors and appends the tampering one after
        // them; an empty tamper must be accepted with code 200.
        assertEquals(200, recharge { }["code"].asInt)
        // Replacing sign with 32 zeros must draw the server's signature-failure message.
        assertEquals("签名校验失败", recharge { it.setQueryParameter("sign", "0".repeat(32)) }["message"].asString)
    }
}
