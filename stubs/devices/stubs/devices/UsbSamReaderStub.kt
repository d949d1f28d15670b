// Stand-in for the USB SAM card reader (vendor 0x0483, product 0x5751) and the cards laid on it: it is added to
// Robolectric's ShadowUsbManager and answers every frame the app writes to the reader's connection
// (ShadowUsbDeviceConnection.getOutgoingDataStream / writeIncomingData, in 64-byte packets): SAM init with its SAM id,
// find-card, the ID card's info/select/data commands (card from stubs/data/stub-data.json "idCard"; the data read
// 30 01 also gives a fingerprint record), transparent
// APDUs to a PBOC bank card ("bankCard": PPSE, AID, GPO, records, GET DATA 9F4F, log records) and the firmware
// upgrade commands A0 01 01..05 (packet order, length and checksum checked). The connection it serves is the one
// the app's reader holds (app.reader.usb.UsbReader), since Robolectric makes a new one on each openDevice.
package stubs.devices

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import app.reader.usb.UsbReader
import com.vallerex.utils.BytesUtils.hexStringToBytes as hex
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Base64
import kotlin.concurrent.thread

object UsbSamReaderStub {
    enum class Card { NONE, ID_CARD, BANK_CARD }

    /** What readSamId makes of the SAM id bytes below. */
    const val SAM_ID = "05012025030100012345670000000089"

    @Volatile var card = Card.ID_CARD
    /** Firmware bytes received in A0 01 02 packets; firmwareOk once A0 01 03 matched their length and checksum. */
    val firmware = ByteArrayOutputStream()
    @Volatile var firmwareOk = false

    private var worker: Thread? = null
    private var data = JSONObject()
    private const val AID = "A000000333010101"
    private val PDOL = hex("9F66049F02069F37045F2A029A03")
    private val LOG_FORMAT = hex("9A039F21039F02069F4E14")

    /** Plugs the reader in (permission granted) with [card] on it and starts answering; returns the device. */
    fun attach(context: Context, card: Card = Card.ID_CARD): UsbDevice {
        this.card = card
        data = JSONObject(File(System.getProperty("stubs.data", "stubs/data/stub-data.json")).readText())
        val intf = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, null, 0x80, 50)
        config.setInterfaces(arrayOf(intf))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5751, 0, 0, 0, "STMicroelectronics", "SAM Reader",
            "1.00", arrayOf(config), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        worker?.interrupt()
        worker = thread(isDaemon = true, name = "usb-sam-stub") { serve() }
        return device
    }

    private fun serve() {
        var conn: UsbDeviceConnection? = null
        var input: InputStream? = null
        val buf = ByteArrayOutputStream()
        try {
            while (true) {
                val c = UsbReader.Holder.get().connection
                if (c !== conn) {
                    conn = c
                    input = c?.let { shadowOf(it).outgoingDataStream }
                    buf.reset()
                }
                val n = input?.available() ?: 0
                if (n == 0) {
                    Thread.sleep(2)
                    continue
                }
                val chunk = ByteArray(n)
                buf.write(chunk, 0, input!!.read(chunk))
                var b = buf.toByteArray()
                while (true) {
                    // resync on a header, then wait for the whole frame
                    while (b.isNotEmpty() && b[0] != 0xAA.toByte() && b[0] != 0xCC.toByte()) b = b.copyOfRange(1, b.size)
                    if (b.size < 7) break
                    val size = ((b[5].toInt() and 0xFF) shl 8) + (b[6].toInt() and 0xFF) + 7
                    if (b.size < size) break
                    val frame = b.copyOf(size)
                    b = b.copyOfRange(size, b.size)
                    val answer = answer(frame) ?: continue
                    val padded = answer.copyOf((answer.size + 63) / 64 * 64)
                    try {
                        shadowOf(conn!!).writeIncomingData(padded)
                        wakeReader(conn)
                    } catch (e: IllegalStateException) { // the app closed its UsbRequest
                    }
                }
                buf.reset()
                buf.write(b)
            }
        } catch (e: InterruptedException) {
        }
    }

    /**
     * The shadow's pipe only wakes a waiting UsbRequest.queue once a second; notify it as the end of a
     * transfer would (ShadowUsbDeviceConnection.dataListener is the ShadowUsbRequest's listener).
     */
    private fun wakeReader(conn: UsbDeviceConnection) {
        val listener = ReflectionHelpers.getField<Any>(shadowOf(conn), "dataListener") ?: return
        val pipe: Any = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(listener, "this$0"), "incomingDataPipedInputStream")
        synchronized(pipe) { (pipe as Object).notifyAll() }
    }

    /** The reader's answer to one frame, or null when it sends none. */
    private fun answer(frame: ByteArray): ByteArray? {
        val head = frame.copyOf(5)
        if (xor(frame.copyOfRange(5, frame.size - 1)) != frame.last()) return frame(head, 0x10)
        val p = frame.copyOfRange(7, frame.size - 1)
        if (frame[0] == 0xCC.toByte()) return upgrade(head, p)
        return when {
            p.contentEquals(hex("12FF")) -> frame(head, 0x90, hex("05000100") + le(20250301) + le(1234567) + le(89))
            p.contentEquals(hex("F041FF0F")) -> when (card) {
                Card.ID_CARD -> frame(head, 0xF0, byteArrayOf(3))
                Card.BANK_CARD -> frame(head, 0xF0, byteArrayOf(1))
                Card.NONE -> frame(head, 0x80)
            }
            card != Card.ID_CARD && p.size < 3 -> frame(head, 0x80)
            p.contentEquals(hex("2001")) -> frame(head, 0x9F, ByteArray(4))
            p.contentEquals(hex("2002")) -> frame(head, 0x90, ByteArray(8))
            p.isEmpty() -> frame(head, 0x90, idCard())
            p.contentEquals(hex("3001")) -> frame(head, 0x90, idCard(finger = true))
            p.size > 3 && p.copyOf(3).contentEquals(hex("F04300")) ->
                if (card == Card.BANK_CARD) frame(head, 0x90, bank(p.copyOfRange(3, p.size))) else frame(head, 0x80)
            else -> frame(head, 0x21)
        }
    }

    private fun upgrade(head: ByteArray, p: ByteArray): ByteArray? {
        if (p.size < 3 || p[0] != 0xA0.toByte() || p[1] != 1.toByte()) return null
        return when (p[2].toInt()) {
            1 -> { firmware.reset(); firmwareOk = false; frame(head, 0x90, hex("00F0")) }
            2 -> {
                val seq = (firmware.size() / 240) % 256
                if (p.size < 5 || p.size > 244 || p[3] != seq.toByte() || firmware.size() % 240 != 0) return frame(head, 0x91)
                firmware.write(p, 4, p.size - 4)
                frame(head, 0x90)
            }
            3 -> {
                val fw = firmware.toByteArray()
                val len = ((p[3].toInt() and 0xFF) shl 24) + ((p[4].toInt() and 0xFF) shl 16) + ((p[5].toInt() and 0xFF) shl 8) + (p[6].toInt() and 0xFF)
                firmwareOk = p.size == 8 && len == fw.size && p[7] == xor(fw)
                frame(head, if (firmwareOk) 0x90 else 0x92)
            }
            4 -> frame(head, if (firmwareOk) 0x90 else 0x92)
            else -> null
        }
    }

    /** Text (UTF-16LE, 256 bytes) and photo of the ID card, after their two lengths; with [finger], one 512-byte right thumb record too. */
    private fun idCard(finger: Boolean = false): ByteArray {
        val text = NfcCards.idCardText()
        val photo = Base64.getDecoder().decode(data.getJSONObject("idCard").optString("photo_base64"))
        if (!finger) return be(text.size) + be(photo.size) + text + photo
        val fp = ByteArray(512) { (it * 7).toByte() }.also { it[0] = 0x43; it[4] = 1; it[5] = 0x0B }
        return be(text.size) + be(photo.size) + be(fp.size) + text + photo + fp
    }

    /** The bank card's answer (data + SW) to one APDU. */
    private fun bank(apdu: ByteArray): ByteArray {
        val c = data.getJSONObject("bankCard")
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        val sfi = p2 shr 3
        val body = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)) else byteArrayOf()
        val ok = hex("9000")
        return when {
            ins == 0xA4 && body.contentEquals("2PAY.SYS.DDF01".toByteArray()) -> tlv("6F", tlv("84", body) +
                tlv("A5", tlv("BF0C", tlv("61", tlv("4F", hex(AID)) + tlv("87", byteArrayOf(1)))))) + ok
            ins == 0xA4 && body.contentEquals(hex(AID)) ->
                tlv("6F", tlv("84", body) + tlv("A5", tlv("50", "PBOC DEBIT".toByteArray()) + tlv("9F38", PDOL))) + ok
            ins == 0xA4 -> hex("6A82")
            ins == 0xA8 -> if (body.size != 21 || body[0] != 0x83.toByte() || body[1] != 19.toByte()) hex("6700")
                else tlv("77", tlv("82", hex("7C00")) + tlv("94", hex("08010200"))) + ok
            ins == 0xCA && p1 == 0x9F && p2 == 0x4F -> tlv("9F4F", LOG_FORMAT) + ok
            ins == 0xB2 && sfi == 1 && p1 == 1 -> tlv("70", tlv("5A", hex(c.getString("pan").let { if (it.length % 2 == 1) it + "F" else it })) +
                tlv("5F24", hex(c.getString("expiry").padEnd(6, '0'))) +
                tlv("5F20", c.getString("holder").toByteArray())) + ok
            ins == 0xB2 && sfi == 1 && p1 == 2 -> tlv("70", tlv("9F61", c.getString("cert_no").toByteArray()) +
                tlv("9F62", hex(c.getString("cert_type"))) + tlv("9F4D", hex("0B0A"))) + ok
            ins == 0xB2 && sfi == 11 && p1 in 1..c.getJSONArray("log").length() -> {
                val e = c.getJSONArray("log").getJSONObject(p1 - 1)
                hex(e.getString("date") + e.getString("time") + e.getString("amount")) +
                    e.getString("merchant").toByteArray(Charset.forName("GBK")).copyOf(20) + ok
            }
            ins == 0xB2 -> hex("6A83")
            else -> hex("6D00")
        }
    }

    private fun frame(head: ByteArray, status: Int, payload: ByteArray = byteArrayOf()): ByteArray {
        val body = be(payload.size + 4) + byteArrayOf(0, 0, status.toByte()) + payload
        return head + body + xor(body)
    }

    private fun tlv(tag: String, v: ByteArray) = hex(tag) + (if (v.size > 127) byteArrayOf(0x81.toByte()) else byteArrayOf()) + v.size.toByte() + v
    private fun xor(b: ByteArray) = b.fold(0) { a, x -> a xor x.toInt() }.toByte()
    private fun be(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
    private fun le(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
}
