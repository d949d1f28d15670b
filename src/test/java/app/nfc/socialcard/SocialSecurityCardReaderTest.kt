/*
 * Checks social-security card reading against the NfcCards test cards. The first test runs a full
 * tag intent through NfcCardReader and expects CARD_SB with JSON that holds the EF05 fields plus
 * the ATR value. It then checks that a Type B ID card is rejected. The second test drives
 * readBasicInfo through a lambda transceiver, so the card can refuse commands or vanish midway.
 */
package app.nfc.socialcard

import android.graphics.Bitmap
import android.nfc.tech.IsoDep
import app.reader.nfc.NfcCardReader
import com.cyrelio.auth.TestSupport
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.devices.NfcCards

@RunWith(RobolectricTestRunner::class)
class SocialSecurityCardReaderTest {
    private val ef05 = mapOf("identifier" to "110100D156000005A1B2C3D4E5F60708", "cardType" to "3", "canonicalVersion" to "3.00",
        "startTime" to "20200101", "endTime" to "20300101", "cardNum" to "A12345678")

    /**
     * Flattens the JSON to string values so it can be compared to ef05 with equality.
     */
    private fun JSONObject.toMap() = keys().asSequence().associateWith { getString(it) }

    @Test fun nfcReadReportsJson() {
        var result: Pair<String, Int>? = null
        val listener = object : ReadCardListener {
            override fun onReadCardState(type: Int, msg: String) {}
            override fun onReadIDCardSuccess(bean: IdCardData) {}
            override fun onReadICCardSuccess(icnumber: String, type: Int) { result = icnumber to type }
            override fun onReadIDCardPhoto(frontPhoto: Bitmap?, backPhoto: Bitmap?) {}
            override fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {}
        }
        NfcCardReader("k", "s", false, true).readWithIntent(TestSupport.app, NfcCards.tagIntent(NfcCards.socialCard()), listener)
        // The read completes asynchronously; waitUntil polls until the listener has set result.
        TestSupport.waitUntil("social card") { result != null }
        assertEquals(StatusCode.CARD_SB.code, result!!.second)
        // ATR: the last 13 of the 15 historical bytes
        assertEquals(ef05 + ("atrNum" to "8065B0850300EF120FFF829000"), JSONObject(result!!.first).toMap())
        // a Type B card has no historical bytes: not a social-security card, and no crash
        assertFalse(SocialSecurityCardReader.readCard(IsoDep.get(NfcCards.idCard()).apply { connect() }, listener))
    }

    @Test fun readBasicInfoThroughTransceiver() {
        val isoDep = IsoDep.get(NfcCards.socialCard()).apply { connect() }
        val json = JSONObject()
        assertTrue(SocialSecurityCardReader.readBasicInfo(json) { isoDep.transceive(it) })
        assertEquals(ef05, json.toMap())
        // a card that refuses the application SELECT gives false and no keys
        val refused = JSONObject()
        assertFalse(SocialSecurityCardReader.readBasicInfo(refused) { byteArrayOf(0x6A, 0x82.toByte()) })
        // A length of 0 shows that no field is written once the select is refused.
        assertEquals(0, refused.length())
        // a card taken away after the selects gives false
        var n = 0
        // The first two commands reach the card and the third throws IOException; readBasicInfo
        // must return false rather than let it escape.
        assertFalse(SocialSecurityCardReader.readBasicInfo(JSONObject()) { if (n++ < 2) isoDep.transceive(it) else throw IOException("Tag was lost.") })
    }
}
