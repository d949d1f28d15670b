// Stand-in for the NFC cards held to the phone (Robolectric): a second-generation ID card (NfcB + IsoDep; text file
// 0101 in the UTF-16LE layout IdCardProtocol parses, photo file 0102, from stub-data.json "idCard") and a
// social-security card (NfcA + IsoDep; SELECT of its application, EF05 and READ RECORD from "socialCard").
// Register ShadowCardIsoDep (robolectric.properties shadows= or @Config(shadows = ...)) so IsoDep talks to these cards.
package stubs.devices

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.vallerex.utils.BytesUtils.hexStringToBytes as hex
import com.vallerex.utils.NationDeal
import java.io.File
import java.io.IOException
import java.util.Base64
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

object NfcCards {
    private val OK = byteArrayOf(0x90.toByte(), 0x00)
    private val cards = HashMap<String, Card>()

    /** true: every card has left the field, connect fails */
    @JvmStatic
    var tagLost = false

    class Card(val historicalBytes: ByteArray?, val answer: (ByteArray) -> ByteArray)

    private fun data(key: String): JsonObject = JsonParser.parseString(
        File(System.getProperty("stubs.data", "stubs/data/stub-data.json")).readText()
    ).asJsonObject.getAsJsonObject(key)

    /** ACTION_TECH_DISCOVERED intent for the tag, as NfcActivity receives it */
    @JvmStatic
    fun tagIntent(tag: Tag): Intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.id)

    /** The ID card's text file: its fields in the UTF-16LE layout IdCardProtocol parses (also the USB reader's card) */
    fun idCardText(c: JsonObject = data("idCard")): ByteArray {
        fun f(key: String, width: Int) = c.get(key).asString.padEnd(width).take(width)
        val nation = (1..98).first { NationDeal.decodeNation(it) == c.get("nation").asString }.toString().padStart(2, '0')
        return (f("name", 15) + (if (c.get("sex").asString == "男") "1" else "2") + nation + f("born", 8) + f("address", 35) +
            f("id", 18) + f("issue", 15) + f("startDate", 8) + f("endDate", 8)).padEnd(128).toByteArray(Charsets.UTF_16LE)
    }

    @JvmStatic
    fun idCard(): Tag {
        val c = data("idCard")
        val files = mapOf(0x0101 to idCardText(c), 0x0102 to Base64.getDecoder().decode(c.get("photo_base64").asString))
        var selected: ByteArray? = null
        return tag(byteArrayOf(0x5E, 0x11, 0x22, 0x33), TagTechnology.NFC_B, Card(null) { apdu ->
            val p = ((apdu[2].toInt() and 0xff) shl 8) or (apdu[3].toInt() and 0xff)
            when (apdu[1].toInt() and 0xff) {
                // SELECT EF 00 A4 02 00 02 <fid>
                0xA4 -> if (apdu.size >= 7 && apdu[2].toInt() == 2) {
                    selected = files[((apdu[5].toInt() and 0xff) shl 8) or (apdu[6].toInt() and 0xff)]
                    if (selected != null) OK else byteArrayOf(0x6A, 0x82.toByte())
                } else byteArrayOf(0x6A, 0x82.toByte())
                // READ BINARY 00 B0 <offset> <Le>
                0xB0 -> selected?.let {
                    if (p >= it.size) return@let byteArrayOf(0x6B, 0x00)
                    val le = (apdu[4].toInt() and 0xff).let { n -> if (n == 0) 256 else n }
                    it.copyOfRange(p, minOf(it.size, p + le)) + OK
                } ?: byteArrayOf(0x69, 0x86.toByte())
                else -> byteArrayOf(0x6D, 0x00)
            }
        })
    }

    @JvmStatic
    fun socialCard(): Tag {
        val c = data("socialCard")
        fun s(key: String) = c.get(key).asString
        // EF05 records by number: 01 identifier, 02 card type, 03 version, 05/06 start/end date (BCD), 07 card number
        val records = mapOf(
            1 to hex(s("identifier")), 2 to s("cardType").toByteArray(), 3 to s("canonicalVersion").toByteArray(),
            5 to hex(s("startTime")), 6 to hex(s("endTime")), 7 to s("cardNum").toByteArray(),
        )
        var inEf05 = false
        return tag(byteArrayOf(0x04, 0x5C, 0x6D, 0x7E), TagTechnology.NFC_A, Card(hex(s("historicalBytes"))) { apdu ->
            val cmd = apdu.joinToString("") { "%02X".format(it) }
            when {
                cmd == "00A404000F7378312E73682EC9E7BBE1B1A3D5CF" -> OK.also { inEf05 = false }
                cmd == "00A4020002EF05" -> OK.also { inEf05 = true }
                cmd.startsWith("00B2") && inEf05 -> records[apdu[2].toInt()]?.let {
                    byteArrayOf(apdu[2], it.size.toByte()) + it + OK
                } ?: byteArrayOf(0x6A, 0x83.toByte())
                else -> byteArrayOf(0x6A, 0x82.toByte())
            }
        })
    }

    private fun tag(id: ByteArray, tech: Int, card: Card): Tag {
        cards[id.joinToString("") { "%02X".format(it) }] = card
        return Tag.createMockTag(id, intArrayOf(tech, TagTechnology.ISO_DEP), arrayOf(Bundle(), Bundle()), 0L)
    }

    fun card(tag: Tag): Card = cards.getValue(tag.id.joinToString("") { "%02X".format(it) })
}

/** IsoDep answered by the stand-in card of its tag */
@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowIsoDep() {
    private lateinit var tag: Tag

    @Implementation
    override fun __constructor__(tag: Tag) {
        this.tag = tag
    }

    @Implementation
    override fun connect() {
        if (NfcCards.tagLost) throw IOException("Tag was lost.")
        super.connect()
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        if (NfcCards.tagLost) throw IOException("Tag was lost.")
        return NfcCards.card(tag).answer(data)
    }

    @Implementation
    protected fun getHistoricalBytes(): ByteArray? = NfcCards.card(tag).historicalBytes
}
