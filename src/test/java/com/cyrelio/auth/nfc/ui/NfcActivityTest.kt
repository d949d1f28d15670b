/*
 * Drives the NFC card-reading screen under Robolectric. For each read it puts an order into
 * AuthSession, starts NfcActivity, waits for the SDK's ready prompt, then delivers a stub ID-card
 * tag intent. A single test makes three reads in a row: a matching card that uploads and opens the
 * ID photo screen, the same card against another holder's order, and a tag lost before it is read.
 * It checks screen text, session state, the recorded upload and the system log. setUp must enable
 * the NFC feature and adapter before any activity starts.
 */
package com.cyrelio.auth.nfc.ui

import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import android.widget.TextView
import com.cyrelio.auth.TestSupport
import com.cyrelio.auth.data.OrderInfo
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.model.OrderResp
import com.cyrelio.auth.ui.IdCardUploadActivity
import com.cyrelio.read.nfc.R
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.devices.NfcCards
import stubs.servers.StubServers

@RunWith(RobolectricTestRunner::class)
class NfcActivityTest {
    @Before fun setUp() {
        TestSupport.servers(); TestSupport.config(); AuthSession.reset()
        // the pulse rings animate forever, so idling the looper would never end: animations end at once
        animatorScale(0f)
        shadowOf(TestSupport.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(TestSupport.app)).setEnabled(true)
    }

    @After fun tearDown() { animatorScale(1f) }

    /**
     * Sets ValueAnimator's static duration scale through reflection. tearDown puts it back to 1 so
     * later tests in the same process keep normal timing.
     */
    private fun animatorScale(s: Float) =
        ReflectionHelpers.callStaticMethod<Unit>(ValueAnimator::class.java, "setDurationScale", ClassParameter.from(Float::class.java, s))

    /** Opens the NFC screen for [orderNo] as the order page does, waits for the SDK init, then holds the ID card to it. */
    private fun readCard(orderNo: String): NfcActivity {
        // The order is mapped from the stub server's JSON the same way the app maps a response, so
        // the activity finds it in AuthSession as it would after the order page.
        AuthSession.orderInfo = OrderInfo.from(Gson().fromJson(StubServers.order(orderNo), OrderResp::class.java))
        val c = Robolectric.buildActivity(NfcActivity::class.java).setup()
        val status = c.get().findViewById<TextView>(R.id.tvStatus)
        // Waiting for the ready prompt keeps the tag from arriving before the SDK init has
        // finished.
        TestSupport.waitUntil("SDK init") { status.text == "请将身份证靠近手机背面" }
        // newIntent hands the tag to the running activity, as a foreground NFC dispatch would.
        c.newIntent(NfcCards.tagIntent(NfcCards.idCard()))
        return c.get()
    }

    private fun NfcActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun tagReadShowsCardAndNextUploadsNfc() {
        val a = readCard("AUTH202503010001")
        TestSupport.waitUntil("card shown") { a.btnNext.visibility == View.VISIBLE }
        assertEquals(listOf("张三", "110101199001011237", "2020/01/01 - 2030/01/01", "读证完成"),
            listOf(R.id.tvCardName, R.id.tvCardNum, R.id.tvValidDate, R.id.tvStatus).map { a.text(it) })
        assertEquals("110101199001011237", AuthSession.nfcCardInfo?.cardNum)
        a.btnNext.performClick()
        TestSupport.waitUntil("ID photo screen") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(IdCardUploadActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        val up = StubServers.uploads.getValue("AUTH202503010001")
        // The upload sends the card photo's base64 as nfc_data and the read card fields as JSON in
        // nfc_plain.
        assertEquals(StubServers.stubData.getAsJsonObject("idCard").get("photo_base64").asString, up["nfc_data"])
        assertTrue(up.getValue("nfc_plain").contains("\"cardNum\":\"110101199001011237\""))
        // the card's personal data stays out of the system log
        assertTrue(ShadowLog.getLogs().none { "110101199001011237" in it.msg || "张三" in it.msg })

        // the same card against 李四's order
        val b = readCard("AUTH202503010003")
        // A mismatch shows its message both in the status line and as a toast, and keeps the next
        // button hidden.
        TestSupport.waitUntil("mismatch") { b.text(R.id.tvStatus) == "认证信息与订单不匹配" }
        assertEquals("认证信息与订单不匹配", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, b.btnNext.visibility)

        // a card taken away before it could be read
        NfcCards.tagLost = true
        try {
            val lost = readCard("AUTH202503010001")
            TestSupport.waitUntil("lost tag") { lost.text(R.id.tvStatus) == "请保持卡片紧贴手机背面…" }
        } finally {
            NfcCards.tagLost = false
        }
    }
}
