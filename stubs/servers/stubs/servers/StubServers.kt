// Stand-in for the app's HTTPS servers (auth backend, vendor config, Tencent COS and OCR): one JDK HttpsServer
// on 127.0.0.1:443 answering from stubs/data/stub-data.json, with a certificate it makes for those host names.
package stubs.servers

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServers {
    const val BACKEND_HOST = "api.authapp.example"
    const val VENDOR_HOST = "api.vendor.example"
    const val OCR_HOST = "ocr.tencentcloudapi.com"
    private const val PASS = "changeit"

    private var server: HttpsServer? = null
    var decodePort = 0
        private set

    internal lateinit var data: JsonObject
    internal val orderList = mutableListOf<JsonObject>()
    internal val uploadMap = mutableMapOf<String, MutableMap<String, String>>()
    internal val cosMap = mutableMapOf<String, Pair<String, ByteArray>>()
    internal val rechargeMap = mutableMapOf<String, JsonObject>()
    private val callList = mutableListOf<String>()

    /** The loaded data file (config with the decode port filled in). */
    val stubData: JsonObject @Synchronized get() = data.deepCopy()
    /** Orders as the backend holds them now (with id_card_last4 and phone). */
    val orders: List<JsonObject> @Synchronized get() = orderList.map { it.deepCopy() }
    /** What the upload-* calls recorded, per order number. */
    val uploads: Map<String, Map<String, String>> @Synchronized get() = uploadMap.mapValues { it.value.toMap() }
    /** COS objects by key (path without the leading '/'). */
    val cosObjects: Map<String, ByteArray> @Synchronized get() = cosMap.mapValues { it.value.second }
    val recharges: Map<String, JsonObject> @Synchronized get() = rechargeMap.mapValues { it.value.deepCopy() }
    /** "METHOD host path" of every request received. */
    val calls: List<String> @Synchronized get() = callList.toList()

    val cosHost: String get() = config().let { "${it.str("cos_bucket")}.cos.${it.str("cos_region")}.myqcloud.com" }

    @Synchronized
    fun order(orderNo: String): JsonObject? = orderList.firstOrNull { it.str("order_no") == orderNo }?.deepCopy()

    @Synchronized
    fun start() {
        if (server != null) return
        reset()
        decodePort = DecodeServer.start()
        config().addProperty("zrgk_port", decodePort)
        val store = makeKeyStore(listOf(BACKEND_HOST, VENDOR_HOST, cosHost, OCR_HOST))
        // Sets JVM-wide trust-store properties to this file. Default-configured clients that set
        // up SSL afterwards then accept the self-signed certificate, instead of checking against
        // the JDK's default CA certificates as real Tencent hosts require.
        System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ctx)
            createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { e.printStackTrace() } finally { ex.close() } }
            start()
        }
    }

    /** Reloads the data file: orders, uploads, COS objects and recharges start afresh. */
    @Synchronized
    fun reset() {
        data = JsonParser.parseString(File(System.getProperty("stubs.data", "stubs/data/stub-data.json")).readText()).asJsonObject
        if (decodePort != 0) config().addProperty("zrgk_port", decodePort)
        orderList.clear(); data.getAsJsonArray("orders").forEach { orderList.add(it.asJsonObject.deepCopy()) }
        uploadMap.clear(); rechargeMap.clear(); callList.clear(); cosMap.clear()
        for ((k, v) in data.getAsJsonObject("cosObjects").entrySet())
            // Every preloaded COS object gets the content type image/jpeg whatever its bytes,
            // whereas real COS returns the Content-Type stored with each object at upload.
            cosMap[k] = "image/jpeg" to Base64.getDecoder().decode(v.asString)
    }

    internal fun config(): JsonObject = data.getAsJsonObject("config")

    private fun makeKeyStore(hosts: List<String>): File {
        val dir = File(System.getProperty("stubs.dir", "target")).apply { mkdirs() }
        val file = File(dir, "stubs-tls-%08x.p12".format(hosts.hashCode()))
        if (file.exists()) return file
        val tmp = File(dir, file.name + ".tmp").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "stubs", "-keyalg", "EC", "-groupname", "secp256r1",
            "-validity", "3650", "-dname", "CN=${hosts[0]}", "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" },
            "-storetype", "PKCS12", "-keystore", tmp.path, "-storepass", PASS, "-keypass", PASS)
            .redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "keytool: $out" }
        tmp.renameTo(file)
        return file
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        callList.add("${ex.requestMethod} $host $path")
        when {
            host == OCR_HOST -> OcrStub.handle(ex)
            host == cosHost -> CosStub.handle(ex, path.removePrefix("/"))
            host == VENDOR_HOST && path == "/open/auth-app/sdk-config" -> AuthBackend.sdkConfig(ex)
            host == VENDOR_HOST && path == data.getAsJsonObject("firmware").str("path") -> AuthBackend.firmware(ex)
            host == BACKEND_HOST && path.startsWith("/open/auth-app/") && ex.requestMethod == "POST" ->
                AuthBackend.api(ex, path.substringAfterLast('/'))
            else -> send(ex, 404, "text/plain", "no stand-in for $host$path".toByteArray())
        }
    }

    // ── helpers shared by the stand-ins ──

    internal fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    internal fun sendJson(ex: HttpExchange, json: JsonElement) =
        send(ex, 200, "application/json; charset=utf-8", json.toString().toByteArray())

    internal fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    internal fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    internal fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    internal fun digest(alg: String, b: ByteArray) = MessageDigest.getInstance(alg).digest(b)
    internal fun hmac(alg: String, key: ByteArray, msg: String): ByteArray =
        Mac.getInstance(alg).run { init(SecretKeySpec(key, alg)); doFinal(msg.toByteArray()) }
}
