/*
 * Reads a PBOC/EMV bank card over an APDU transport the caller supplies: it selects the payment
 * application, runs GPO, reads the records the AFL lists, then reads the transaction log. The
 * calls depend on order. pbocAppSelect clears the shared tags map and refills it with the FCI.
 * pbocCertificateNum adds the GPO and record data and builds its result from them.
 * pbocGetTransDetail finds 9F4D only if an earlier reply carried it. Every command goes through
 * send, which drops replies that do not end in 9000, and parse flattens each reply into a
 * tag-to-value map.
 */
package com.vallerex.local.nfc.bank

import com.vallerex.utils.BytesUtils
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/** PBOC/EMV 借贷记卡：选应用、GPO、按 AFL 读记录、读交易日志 */
class PBOCUtil(private val transceiveApdu: TransceiveApdu) {

    interface TransceiveApdu {
        fun transceive(data: ByteArray): ByteArray?
        fun sendAPDUWithReturn(apdu: ByteArray, minLen: Int): ByteArray?
    }

    /** 选中应用的 FCI 与各记录里的数据元 */
    private val tags = HashMap<String, ByteArray>()

    /** 先选 PPSE 取 AID，再选该 AID；成功返回 0，失败返回 -1 */
    fun pbocAppSelect(): Int {
        tags.clear()
        // The PPSE name is sent as ASCII; parse keeps the first 4F it meets, so the first listed
        // application is used.
        val ppse = send(select("2PAY.SYS.DDF01".toByteArray())) ?: return -1
        val aid = parse(ppse)["4F"] ?: return -1
        // The FCI of the chosen application goes into tags, so the PDOL (9F38) and log entry
        // (9F4D) are available to later calls.
        tags.putAll(parse(send(select(aid)) ?: return -1))
        return 0
    }

    /** GPO 后按 AFL 读记录：卡号、有效期、持卡人姓名、证件号与证件类型 */
    fun pbocCertificateNum(): MutableMap<String, Any> {
        // Without a PDOL the list is empty, and GPO is sent with an empty 83 template.
        val pdol = dol(tags["9F38"] ?: byteArrayOf())
        var data = byteArrayOf()
        for ((tag, len) in pdol) data += termValue(tag, len)
        // Lc is data.size + 2 to cover the 83 tag and its length byte; for example, 4 PDOL bytes
        // give Lc 06 and template 83 04.
        val gpo = send(byteArrayOf(0x80.toByte(), 0xA8.toByte(), 0, 0, (data.size + 2).toByte(), 0x83.toByte(), data.size.toByte()) + data + byteArrayOf(0))
        val map = HashMap<String, Any>()
        if (gpo != null) {
            val resp = parse(gpo)
            tags.putAll(resp)
            // 格式1（80）：AIP 2字节后为 AFL；格式2（77）：94 即 AFL
            val afl = resp["94"] ?: resp["80"]?.let { it.copyOfRange(2, it.size) } ?: byteArrayOf()
            // Each AFL entry is 4 bytes: SFI, first record, last record, and a fourth byte that is
            // not read here.
            for (i in 0 until afl.size / 4) {
                // The SFI stays in the top five bits because readRecord ORs in 4 to form P2; for
                // example, AFL byte 0x08 gives P2 0x0C, which is SFI 1.
                val sfi = afl[i * 4].toInt() and 0xF8
                for (rec in (afl[i * 4 + 1].toInt() and 0xFF)..(afl[i * 4 + 2].toInt() and 0xFF)) {
                    // A record that fails to read is skipped, and its tags are simply absent.
                    send(readRecord(rec, sfi))?.let { tags.putAll(parse(it)) }
                }
            }
        }
        // The PAN comes from 5A, or else from the track 2 data in 57 up to its D separator; for
        // example, 6222020200112233445D2512… gives 6222020200112233445.
        val pan = tags["5A"]?.let { hex(it) } ?: tags["57"]?.let { hex(it).substringBefore('D') }
        // Trailing F nibbles that pad an odd-length PAN are removed.
        pan?.let { map["cardNumber"] = it.trimEnd('F') }
        // 5F24 holds YYMMDD in BCD, and the first four hex digits keep YYMM.
        tags["5F24"]?.let { map["expiryDate"] = hex(it).take(4) }
        // The name and certificate number are decoded in the platform default charset, and trim
        // removes padding spaces.
        tags["5F20"]?.let { map["holderName"] = String(it).trim() }
        tags["9F61"]?.let { map["certNumber"] = String(it).trim() }
        tags["9F62"]?.let { map["certType"] = hex(it) }
        return map
    }

    /** 交易日志：9F4D 给出日志文件 SFI 与记录数，GET DATA 9F4F 给出日志格式 */
    fun pbocGetTransDetail(): List<Map<String, String>> {
        // The first byte of 9F4D is the log file's SFI and the second is its record count.
        val entry = tags["9F4D"] ?: return emptyList()
        // GET DATA 9F4F returns a DOL of tags and lengths that lays out each log record.
        val format = send(byteArrayOf(0x80.toByte(), 0xCA.toByte(), 0x9F.toByte(), 0x4F, 0))
            ?.let { parse(it)["9F4F"] } ?: return emptyList()
        val fields = dol(format)
        val list = ArrayList<Map<String, String>>()
        for (rec in 1..(entry[1].toInt() and 0xFF)) {
            // Shifting the SFI left by 3 puts it in the top bits of P2; for example, SFI 11 gives
            // 0x58 and P2 0x5C. Reading stops at the first record that fails.
            val record = send(readRecord(rec, (entry[0].toInt() and 0xFF) shl 3)) ?: break
            val item = LinkedHashMap<String, String>()
            var pos = 0
            for ((tag, len) in fields) {
                // A record shorter than the format keeps only the fields that fit.
                if (pos + len > record.size) break
                val v = record.copyOfRange(pos, pos + len)
                pos += len
                // Known tags get readable keys and the rest keep their hex tag; LinkedHashMap
                // keeps the order of the format.
                val name = LOG_NAMES[tag] ?: tag
                // The merchant name is GBK text with spaces and NULs trimmed; every other field
                // stays hex.
                item[name] = if (tag == "9F4E") String(v, Charset.forName("GBK")).trim(' ', '\u0000') else hex(v)
            }
            list.add(item)
        }
        return list
    }

    /** 发送 APDU，SW 为 9000 时返回数据部分 */
    private fun send(apdu: ByteArray): ByteArray? {
        val resp = transceiveApdu.transceive(apdu) ?: return null
        // Replies under 2 bytes, or with any status other than 9000 (for example 6A82), give null.
        if (resp.size < 2 || resp[resp.size - 2] != 0x90.toByte() || resp[resp.size - 1] != 0.toByte()) return null
        return resp.copyOf(resp.size - 2)
    }

    /**
     * SELECT by name: CLA 00, INS A4, P1 04, P2 00, then Lc, the name and Le 00.
     */
    private fun select(aid: ByteArray) = byteArrayOf(0, 0xA4.toByte(), 4, 0, aid.size.toByte()) + aid + byteArrayOf(0)

    /**
     * READ RECORD: P1 is the record number, and P2 holds the SFI bits plus 4, which marks P1 as a
     * record number.
     */
    private fun readRecord(rec: Int, sfi: Int) = byteArrayOf(0, 0xB2.toByte(), rec.toByte(), (sfi or 4).toByte(), 0)

    private fun hex(b: ByteArray) = BytesUtils.bytesToHexString(b)

    /** 终端数据：PDOL 中要求的各项 */
    private fun termValue(tag: String, len: Int): ByteArray {
        // Only 9F66, 5F2A, 9F1A, 9A and 9F37 get values; any other tag is sent as zeros of the
        // requested length.
        val v = when (tag) {
            "9F66" -> byteArrayOf(0x26, 0, 0, 0)
            "5F2A", "9F1A" -> byteArrayOf(0x01, 0x56)
            "9A" -> BytesUtils.hexStringToBytes(SimpleDateFormat("yyMMdd", Locale.US).format(Date()))
            "9F37" -> Random.nextBytes(4)
            else -> byteArrayOf()
        }
        // copyOf pads with zeros or truncates, so the result is exactly len bytes; for example,
        // 9F37 with len 2 keeps two random bytes.
        return v.copyOf(len)
    }

    /** 数据对象列表：标签 + 长度 */
    private fun dol(b: ByteArray): List<Pair<String, Int>> {
        val list = ArrayList<Pair<String, Int>>()
        var i = 0
        while (i < b.size) {
            val start = i
            // When the low five bits of the first byte are all set, the tag continues while bit 8
            // is set; for example, 9F 38 is a two-byte tag.
            if (b[i++].toInt() and 0x1F == 0x1F) while (b[i++].toInt() and 0x80 != 0) Unit
            // In a DOL each length is a single byte.
            list.add(hex(b.copyOfRange(start, i)) to (b[i++].toInt() and 0xFF))
        }
        return list
    }

    /** BER-TLV：递归进入结构化数据元，收集基本数据元（同标签保留第一个） */
    private fun parse(b: ByteArray, out: HashMap<String, ByteArray> = HashMap()): HashMap<String, ByteArray> {
        var i = 0
        while (i < b.size) {
            // 00 and FF bytes between objects are padding and are skipped.
            if (b[i] == 0.toByte() || b[i] == 0xFF.toByte()) { i++; continue }
            val start = i
            // Bit 6 of the first tag byte marks a constructed object, whose value is parsed into
            // the same map.
            val constructed = b[i].toInt() and 0x20 != 0
            if (b[i++].toInt() and 0x1F == 0x1F) while (b[i++].toInt() and 0x80 != 0) Unit
            val tag = hex(b.copyOfRange(start, i))
            var len = b[i++].toInt() and 0xFF
            // Long-form length: 0x81 means one length byte follows, 0x82 two; for example, 82 01
            // 04 gives 260.
            if (len > 0x80) {
                val n = len and 0x7F
                len = 0
                repeat(n) { len = (len shl 8) or (b[i++].toInt() and 0xFF) }
            }
            // A value that would run past the buffer ends parsing, and the tags already collected
            // are kept.
            if (i + len > b.size) break
            val v = b.copyOfRange(i, i + len)
            i += len
            // Within one parse, putIfAbsent keeps a repeated tag's first value; callers that
            // putAll into tags still overwrite older entries.
            if (constructed) parse(v, out) else out.putIfAbsent(tag, v)
        }
        return out
    }

    companion object {
        /**
         * These are the keys for each log item; unlisted tags appear under their hex tag.
         */
        private val LOG_NAMES = mapOf("9A" to "date", "9F21" to "time", "9F02" to "amount", "9F4E" to "merchant", "5F2A" to "currency", "9C" to "type")
    }
}
