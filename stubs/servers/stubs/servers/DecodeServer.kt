// Stand-in for the ID-card decode service (zrgk ip/port, TCP) that holds the SAM for NFC reads: checks the app
// id/key/secret from stub-data.json "config", has the phone relay the APDUs that read the card's text and photo,
// and answers the SAM frame (AA AA AA 96 69 …) built from what the card returned.
// Protocol: every message is a 4-byte length + body. Phone: 'I' (init) or 'R' (read) + "appId\nappKey\nappSecret";
// service: 0x00 accepted or 0x03 + reason. On 'R' the service sends 0x01 + APDU, the phone answers with the card's
// reply (empty when the transceive failed), until 0x02 + dn length (1 byte) + dn + frame, or 0x03 + reason.
package stubs.servers

import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import kotlin.concurrent.thread

object DecodeServer {
    private var server: ServerSocket? = null

    /** Binds 127.0.0.1 on a free port once; returns that port. */
    @Synchronized
    fun start(): Int {
        server?.let { return it.localPort }
        val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = s
        thread(isDaemon = true, name = "decode-server") {
            while (true) {
                val socket = s.accept()
                thread(isDaemon = true) { runCatching { socket.use { serve(it) } } }
            }
        }
        return s.localPort
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        fun read() = ByteArray(input.readInt()).also { input.readFully(it) }
        fun send(type: Int, body: ByteArray) {
            output.writeInt(body.size + 1)
            output.write(type)
            output.write(body)
            output.flush()
        }
        fun apdu(vararg b: Int): ByteArray {
            send(1, ByteArray(b.size) { b[it].toByte() })
            return read()
        }
        fun ok(r: ByteArray) = r.size >= 2 && r[r.size - 2] == 0x90.toByte() && r[r.size - 1] == 0.toByte()
        // SELECT the EF, then READ BINARY in 0xE0 chunks until a short chunk or 6B00 (offset past the end)
        fun readFile(fid: Int): ByteArray? {
            if (!ok(apdu(0, 0xA4, 2, 0, 2, fid shr 8, fid and 0xff))) return null
            val out = ByteArrayOutputStream()
            while (true) {
                val r = apdu(0, 0xB0, out.size() shr 8, out.size() and 0xff, 0xE0)
                if (r.size == 2 && r[0] == 0x6B.toByte()) return out.toByteArray()
                if (!ok(r)) return null
                out.write(r, 0, r.size - 2)
                if (r.size - 2 < 0xE0) return out.toByteArray()
            }
        }

        val hello = read()
        val config = JsonParser.parseString(File(System.getProperty("stubs.data", "stubs/data/stub-data.json")).readText())
            .asJsonObject.getAsJsonObject("config")
        val expected = listOf("zrgk_app_id", "zrgk_app_key", "zrgk_app_secret").joinToString("\n") { config.get(it).asString }
        if (String(hello, 1, hello.size - 1, Charsets.UTF_8) != expected) return send(3, "appId/appKey/appSecret 校验失败".toByteArray())
        send(0, ByteArray(0))
        if (hello[0] != 'R'.code.toByte()) return
        val text = readFile(0x0101)
        val photo = readFile(0x0102)
        if (text == null || text.size < 250 || photo == null) return send(3, "卡片读取失败".toByteArray())
        fun u16(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())
        val payload = byteArrayOf(0, 0, 0x90.toByte()) + u16(text.size) + u16(photo.size) + text + photo
        val body = u16(payload.size + 1) + payload
        val frame = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69) + body +
            body.fold(0) { x, b -> x xor b.toInt() }.toByte()
        val dn = MessageDigest.getInstance("SHA-256").digest(text).take(16).joinToString("") { "%02X".format(it) }.toByteArray()
        send(2, byteArrayOf(dn.size.toByte()) + dn + frame)
    }
}
