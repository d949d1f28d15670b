/*
 * Checks the SAM reader protocol helpers against hand-built frames: command framing and XOR
 * checksums, response validation and splitting, SAM id decoding, ID card text parsing for each
 * card type, and fingerprint records. The private helpers build answers the way the reader sends
 * them: header, a two-byte length counting the bytes after it, three status bytes, payload and one
 * XOR byte over length to payload. Card frames nest a 256-byte UTF-16LE text block, a three-byte
 * photo and optional fingerprint data behind their big-endian sizes.
 */
package idcard.parser

import android.os.SystemClock
import com.vallerex.enums.StatusCode
import idcard.parser.IdCardProtocol as P
import com.vallerex.utils.BytesUtils.bytesToHexString as hex
import com.vallerex.utils.BytesUtils.hexStringToBytes as hex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdCardProtocolTest {
    private fun be(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
    /**
     * Four bytes, least significant first, as the SAM id fields are stored; le(1234567) is 87 D6
     * 12 00.
     */
    private fun le(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())

    /** A frame as the SAM answers: header, length, status 00 00 [status], payload, XOR of length to payload. */
    private fun answer(status: Int, payload: ByteArray): ByteArray {
        // The length is payload size plus 4, for the three status bytes and the checksum, so a
        // two-byte payload gives 00 06.
        val body = be(payload.size + 4) + byteArrayOf(0, 0, status.toByte()) + payload
        return P.frameHeader + body + body.fold(0) { a, b -> a xor b.toInt() }.toByte()
    }

    /** 128 UTF-16LE characters with [f] at their offsets and the type mark at 124. */
    private fun text(type: Char, vararg f: Pair<Int, String>): ByteArray {
        // Blank-filled so unset fields read as spaces; each character becomes two bytes, giving a
        // 256-byte text block.
        val c = CharArray(128) { ' ' }
        f.forEach { (at, s) -> s.toCharArray().copyInto(c, at) }
        // Written last, so the mark wins over any field that reaches index 124.
        c[124] = type
        return String(c).toByteArray(Charsets.UTF_16LE)
    }

    private val photo = byteArrayOf(1, 2, 3)
    /**
     * Sizes come first, then text, photo and fingerprints; without [fp] no third size is written.
     */
    private fun cardFrame(text: ByteArray, fp: ByteArray? = null) = answer(0x90, be(text.size) + be(photo.size) +
        (fp?.let { be(it.size) } ?: byteArrayOf()) + text + photo + (fp ?: byteArrayOf()))
    private fun parse(frame: ByteArray) = P.parseIdCard(frame, SystemClock.elapsedRealtime())

    /**
     * Field start offsets in characters: name 0, sex code 15, nation code 16, birthday 18, address
     * 26, id 61, issuing office 79, validity dates 94 and 102.
     */
    private val chinese = arrayOf(0 to "张三", 15 to "1", 16 to "01", 18 to "19900101", 26 to "北京市东城区示例路1号",
        61 to "110101199001011237", 79 to "北京市公安局东城分局", 94 to "20200101", 102 to "20300101")
    /**
     * The parsed values expected from [chinese]: sex code 1 gives 男 and nation code 01 gives 汉.
     */
    private val chineseFields = listOf("张三", "男", "汉", "19900101", "北京市东城区示例路1号", "110101199001011237",
        "北京市公安局东城分局", "20200101", "20300101")

    @Test fun framesAndChecksum() {
        assertArrayEquals(P.cmdGetCardInfo, P.buildCommandFrame(hex("2001")))
        assertArrayEquals(P.cmdGetPhoto, P.buildCommandFrame(hex("2002")))
        assertArrayEquals(P.cmdGetFingerprint, P.buildCommandFrame(hex("3001")))
        assertArrayEquals(P.cmdAuthenticate, P.buildCommandFrame(hex("F041FF0F")))
        assertArrayEquals(P.cmdAuthenticateAlt, P.buildCommandFrameB(hex("F041FF04")))
        // Worked checksum: 00 xor 03 xor 12 xor FF = EE; the length 0003 counts the two command
        // bytes plus the checksum.
        assertEquals("AAAAAA9669000312FFEE", hex(P.cmdSamInit))
        // The prefix F0 43 00 goes before the command, so the length is 6 and the checksum is
        // 00^06^F0^43^00^00^A4 = 11.
        assertEquals("AAAAAA96690006F0430000A411", hex(P.buildCommandFrameWithPrefix(hex("00A4"))))
        // A 300-byte command needs a length above 255: 0x012D = 301, and the checksum reduces to
        // 01 xor 2D = 2C since zero bytes add nothing.
        assertEquals("AAAAAA9669012D" + "00".repeat(300) + "2C", hex(P.buildCommandFrame(ByteArray(300))))
        // Two bytes, big-endian and zero-padded: 0x1A2 becomes 01 A2.
        assertEquals(listOf("0003", "0010", "01A2", "FFFF"), listOf(3, 0x10, 0x1A2, 0xFFFF).map { hex(P.intToHexBytes(it)) })
        // Unlike intToHexBytes, least significant byte first, padded to the requested width.
        assertEquals("34120000", hex(P.intToFixedBytes(0x1234, 4)))
        assertEquals(0.toByte(), P.computeChecksum(byteArrayOf()))
    }

    @Test fun isValidFrameAndSplitResponse() {
        val f = answer(0x90, hex("0102"))
        // The frame is 13 bytes; 51 trailing zero bytes fill it to one 64-byte USB packet and it
        // is still accepted.
        assertTrue(P.isValidFrame(f + ByteArray(51)))
        // The alternate header replaces the first five bytes; the rest, checksum included, stays
        // as it was.
        assertTrue(P.isValidFrame(P.altFrameHeader + f.copyOfRange(5, f.size)))
        // Dropping the last byte, bumping the checksum or corrupting the header each make the
        // frame invalid.
        assertFalse(P.isValidFrame(f.copyOf(f.size - 1)))
        assertFalse(P.isValidFrame(f.copyOf().also { it[it.size - 1]++ }))
        assertFalse(P.isValidFrame(f.copyOf().also { it[0] = 0 }))
        assertFalse(P.isValidFrame(hex("AAAAAA966900020507"))) // whole and summed right, but under 10 bytes
        val (status, payload) = P.splitResponse(f + ByteArray(51))!!
        // The status comes back as all three bytes, 00 00 90, and the payload without the
        // checksum.
        assertEquals("000090" to "0102", hex(status) to hex(payload))
        assertEquals(0, P.splitResponse(answer(0x90, byteArrayOf()))!!.second.size)
        // Length 0003 leaves only two status bytes before the checksum, so nothing is split even
        // though the checksum matches.
        assertNull(P.splitResponse(hex("AAAAAA96690003000003")))
        // Index 9 is the third status byte; zeroing it also breaks the checksum, and the result is
        // null.
        assertNull(P.splitResponse(f.copyOf().also { it[9] = 0 }))
    }

    @Test fun readSamId() {
        // Payload: four leading bytes, then 20250301, 1234567 and FFFFFFFF as little-endian 32-bit
        // values.
        val sam = hex("05000100") + le(20250301) + le(1234567) + hex("FFFFFFFF")
        // The 32 digits split as 05, 01, 20250301, 0001234567 and 4294967295: the counter is
        // zero-padded to ten digits and FFFFFFFF is read unsigned.
        assertEquals("05012025030100012345674294967295", P.readSamId(answer(0x90, sam)))
        // A status other than 90, a broken checksum (index 12 lies in the payload) or a payload
        // cut to 12 bytes each give an empty string.
        assertEquals("", P.readSamId(answer(0x91, sam)))
        assertEquals("", P.readSamId(answer(0x90, sam).also { it[12]++ }))
        assertEquals("", P.readSamId(answer(0x90, sam.copyOf(12))))
    }

    @Test fun parseEachCardType() {
        // A blank type mark is parsed as the standard resident card.
        val id = parse(cardFrame(text(' ', *chinese)))!!
        assertEquals(chineseFields, listOf(id.name, id.sex, id.nation, id.birthday, id.address, id.id, id.issue, id.startDate, id.endDate))
        assertEquals(StatusCode.CARD_IDCARD.code, id.type)
        assertArrayEquals(photo, id.image)

        // Hong Kong-Macau-Taiwan residence permit: no nation code; pass number (sexCode slot) and issue count after the dates
        val gat = parse(cardFrame(text('J', *chinese, 16 to "  ", 110 to "H12345678", 119 to "01")))!!
        // Same fields as the resident card except a blank nation; the extra three are the pass
        // number, the issue count and the type mark itself.
        assertEquals(chineseFields.toMutableList().apply { set(2, "") } + listOf("H12345678", "01", "J"),
            listOf(gat.name, gat.sex, gat.nation, gat.birthday, gat.address, gat.id, gat.issue, gat.startDate, gat.endDate,
                gat.sexCode, gat.signCount, gat.typeInfo))
        assertEquals(StatusCode.CARD_IDCARD_GAT.code, gat.type)

        // Type Y: Chinese name at 0, English name in the address slot at 26, passNum at 110,
        // country code at 121 and engCode at 125, after the type mark.
        val y = parse(cardFrame(text('Y', 0 to "张伟", 15 to "2", 16 to "03", 18 to "19850505", 26 to "ZHANG WEI",
            61 to "931586198505051234", 94 to "20230101", 102 to "20330101", 110 to "ZHANGWEIABC", 121 to "USA", 125 to "123")))!!
        // Sex code 2 gives 女, and nation code 03 comes back as nationCode "3", without its leading
        // zero.
        assertEquals(listOf("张伟", "女", "3", "19850505", "ZHANG WEI", "931586198505051234", "20230101", "20330101", "ZHANGWEIABC", "USA", "123"),
            listOf(y.chineseName, y.sex, y.nationCode, y.birthday, y.englishName, y.id, y.startDate, y.endDate, y.passNum, y.countryCode, y.engCode))
        assertEquals(StatusCode.CARD_IDCARD_FOREIGN.code, y.type)

        val old = parse(cardFrame(text('I', 0 to "SMITH JOHN", 60 to "1", 61 to "USA110090101001", 76 to "USA", 79 to "史密斯",
            94 to "20200101", 102 to "20300101", 110 to "19900101", 118 to "01", 120 to "1100")))!!
        assertEquals(listOf("SMITH JOHN", "男", "USA110090101001", "USA", "史密斯", "20200101", "20300101", "19900101", "01", "1100"),
            listOf(old.englishName, old.sex, old.id, old.countryCode, old.chineseName, old.startDate, old.endDate, old.birthday, old.cardType, old.issue))
        assertEquals(StatusCode.CARD_IDCARD_FOREIGN_OLD.code, old.type)

        // An unknown type mark, a text block cut to 240 bytes, or one extra byte after the frame
        // each make parseIdCard return null.
        assertNull(parse(cardFrame(text('X', *chinese))))
        assertNull(parse(cardFrame(text(' ', *chinese).copyOf(240))))
        assertNull(parse(cardFrame(text(' ', *chinese)) + 0.toByte()))
    }

    @Test fun fingerprints() {
        // A record of [size] bytes with 0x43 at byte 0, 1 at byte 4 and the finger position at
        // byte 5.
        fun rec(size: Int, pos: Int) = ByteArray(size).also { it[0] = 0x43; it[4] = 1; it[5] = pos.toByte() }
        val fp = rec(512, 0x0B) + rec(512, 0x10)
        val card = parse(cardFrame(text(' ', *chinese), fp))!!
        assertEquals("张三", card.name)
        assertArrayEquals(fp, card.fingerPrint)
        // Positions 0x0B and 0x10 map to the right and left thumb names.
        assertEquals(listOf("右手拇指", "左手拇指"), P.parseFingerprints(fp).map { it.name })
        // Of two 7-byte records only the first, at position 0x0C, is listed.
        assertEquals(listOf(0x0C.toByte()), P.parseFingerprints(rec(7, 0x0C) + rec(7, 0x15)).map { it.position })
        // A single 10-byte record yields no entries.
        assertEquals(0, P.parseFingerprints(rec(10, 0x0B)).size)
        // A frame with only two sizes has no fingerprint section, so fingerPrint stays null.
        assertNull(parse(cardFrame(text(' ', *chinese)))!!.fingerPrint)
    }
}
