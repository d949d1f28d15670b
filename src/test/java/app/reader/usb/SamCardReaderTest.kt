/*
 * Tests the USB SAM reader end to end against UsbSamReaderStub cards. initSamReader attaches a
 * card, initialises a reader and asserts that it answered ININ_OK with the SAM id; other tests in
 * the package can reuse it. Each test then starts a read and waits until the listener has recorded
 * the card's result.
 */
package app.reader.usb

import android.graphics.Bitmap
import com.cyrelio.auth.TestSupport
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.devices.UsbSamReaderStub

/** Plugs the reader in with [card] on it and inits it as the SDK does; the SAM must answer with its id. */
internal fun initSamReader(card: UsbSamReaderStub.Card): SamCardReader {
    UsbSamReaderStub.attach(TestSupport.app, card)
    var init: Pair<Int, String>? = null
    val reader = SamCardReader()
    // init is asserted right after this call with no waiting, so the listener must be called
    // before init returns.
    reader.init(TestSupport.app, "appid", "", 0, object : InitListener {
        override fun onResponse(code: Int, msg: String) { init = code to msg }
    })
    assertEquals(StatusCode.ININ_OK.code to UsbSamReaderStub.SAM_ID, init)
    return reader
}

@RunWith(RobolectricTestRunner::class)
class SamCardReaderTest {
    /**
     * Set by the listener; null means that callback has not fired yet.
     */
    private var idCard: IdCardData? = null
    private var icCard: Pair<String, Int>? = null
    private val listener = object : ReadCardListener {
        override fun onReadCardState(type: Int, msg: String) {}
        override fun onReadIDCardSuccess(bean: IdCardData) { idCard = bean }
        override fun onReadICCardSuccess(icnumber: String, type: Int) { icCard = icnumber to type }
        override fun onReadIDCardPhoto(frontPhoto: Bitmap?, backPhoto: Bitmap?) {}
        override fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {}
    }

    @Test fun idCardReadGivesItsData() {
        initSamReader(UsbSamReaderStub.Card.ID_CARD).startReadCard(TestSupport.app, listener)
        TestSupport.waitUntil("ID card") { idCard != null }
        val c = idCard!!
        // The test card's text fields are compared in one list, so a mismatch shows every value
        // together.
        assertEquals(listOf("张三", "男", "汉", "19900101", "110101199001011237", "北京市公安局东城分局", "20200101", "20300101"),
            listOf(c.name, c.sex, c.nation, c.birthday, c.id, c.issue, c.startDate, c.endDate))
        assertEquals(StatusCode.CARD_IDCARD.code, c.type)
        // fingerprints are decoded by default, so the card's fingerprint record is read too
        assertEquals(512, c.fingerPrint?.size)
    }

    @Test fun bankCardReadGivesNumberAndCertificate() {
        initSamReader(UsbSamReaderStub.Card.BANK_CARD).startReadCard(TestSupport.app, listener)
        TestSupport.waitUntil("bank card") { icCard != null }
        // A bank card arrives through onReadICCardSuccess as JSON text with the type CARD_BANK.
        assertEquals(StatusCode.CARD_BANK.code, icCard!!.second)
        val json = JSONObject(icCard!!.first)
        assertEquals("6222020200112233445", json.getString("cardNumber"))
        assertEquals("110101199001011237", json.getString("certNumber"))
        assertEquals("00", json.getString("certType"))
        // transDetail is an array with one entry per log record, and this card returns two.
        assertEquals(2, json.getJSONArray("transDetail").length())
    }
}
