/*
 * Covers the start of the flow: config loading at app start and from the main screen, the order
 * query form, the order page's display and gating, and the refund action. Each screen is built
 * from the intent the previous one started, so openOrder chains the query screen into AuthActivity
 * just as a user passes through them. setUp starts the stub servers and clears AuthSession but
 * applies no config, so the config tests start from what the app loads itself.
 */
package com.cyrelio.auth.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.reader.sdk.NSdkObject
import com.cyrelio.auth.App
import com.cyrelio.auth.TestSupport
import com.cyrelio.auth.TestSupport.app
import com.cyrelio.auth.TestSupport.waitUntil
import com.cyrelio.auth.config.AppConfig
import com.cyrelio.auth.config.AppConfigService
import com.cyrelio.auth.config.withStubData
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.tencent.TencentConfig
import com.cyrelio.read.demo.R
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.servers.StubServers

@RunWith(RobolectricTestRunner::class)
class OrderFlowTest {
    @Before fun setUp() { TestSupport.servers(); AuthSession.reset() }

    private fun OrderInputActivity.query(last4: String, phone: String) {
        findViewById<EditText>(R.id.etIdCard).setText(last4)
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<Button>(R.id.btnQuery).performClick()
    }

    /** Queries the order on the order screen and opens the page it starts. */
    private fun openOrder(phone: String): AuthActivity {
        val q = Robolectric.buildActivity(OrderInputActivity::class.java).setup().get()
        q.query("1237", phone)
        waitUntil("order page") { shadowOf(q).peekNextStartedActivity() != null }
        // AuthActivity is built from the exact intent the query screen started, so any extras it
        // carries reach the order page.
        return Robolectric.buildActivity(AuthActivity::class.java, shadowOf(q).nextStartedActivity).setup().get()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads through the decor view so the shared View.text helper applies.
     */
    private fun AuthActivity.text(id: Int) = window.decorView.text(id)
    /**
     * Each row holds its own tvValue, so the row is looked up by its id first.
     */
    private fun AuthActivity.row(id: Int) = findViewById<View>(id).text(R.id.tvValue)
    private fun AuthActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test fun appStartAppliesCachedThenRemoteConfig() {
        // Clears the SDK's context reference so the assertion below can show that onCreate set it.
        NSdkObject.contextWeakReference = WeakReference(null)
        val cfg = StubServers.stubData.getAsJsonObject("config").apply { addProperty("tencent_secret_id", "AKIDcached") }
        // Caches a base64 JSON config with a marked secret id, so the first value applied is
        // visibly the cached one.
        AppConfig.save(app, Base64.getEncoder().encodeToString(cfg.toString().toByteArray()))
        (app as App).onCreate()
        assertSame(app, NSdkObject.contextWeakReference.get())
        assertEquals("AKIDcached", TencentConfig.SECRET_ID)
        // No request to /sdk-config is made within 1900 ms of main-looper time. The next 100 ms
        // lets the remote fetch start, after which the remote values replace the cached ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertFalse(StubServers.calls.any { it.endsWith("/sdk-config") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitUntil("remote config") { TencentConfig.SECRET_ID == "AKIDstubTencent0001" }
        assertEquals(StubServers.cosHost, TencentConfig.COS_HOST)
        // The remote config also sets the COS host and the decode port.
        assertEquals(StubServers.decodePort, TencentConfig.dynamicZrgkPort)
    }

    @Test fun mainAuthFetchesConfigThenOpensOrderQuery() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val btn = main.findViewById<Button>(R.id.btnAuth)
        // The server no longer accepts the app's signature: the fetch fails and the toast shows.
        withStubData({ it.getAsJsonObject("auth").addProperty("app_secret", "rotated") }) {
            btn.performClick()
            waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "配置加载失败，请检查网络" }
        }
        // After a failed fetch, the button is enabled again and no screen has been started.
        assertTrue(btn.isEnabled)
        assertNull(shadowOf(main).nextStartedActivity)
        btn.performClick()
        waitUntil("order query") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(OrderInputActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // The successful fetch leaves a valid config in AppConfigService, which the third click
        // relies on.
        assertTrue(AppConfigService.get(app).isValid())
        // Now cached: opens at once, without another fetch.
        val calls = StubServers.calls.size
        btn.performClick()
        assertEquals(OrderInputActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Equal call counts show that the cached config let the button open the query screen
        // without any request.
        assertEquals(calls, StubServers.calls.size)
    }

    @Test fun orderQueryChecksFormAndOpensFoundOrder() {
        val q = Robolectric.buildActivity(OrderInputActivity::class.java).setup().get()
        val id = q.findViewById<EditText>(R.id.etIdCard)
        val phone = q.findViewById<EditText>(R.id.etPhone)
        // A non-digit in the last-four field is rejected on the device and leaves the phone error
        // unset. A 10-digit phone is rejected next. Neither case sends a query.
        q.query("12A7", "13800000001")
        assertEquals("请输入正确的身份证后4位", id.error)
        assertNull(phone.error)
        q.query("123x", "1380000000")
        assertEquals("请输入11位手机号", phone.error)
        assertFalse(StubServers.calls.any { it.endsWith("/query-order") })
        // An unknown pair does reach the server. The not-found text shows both as a toast and in
        // the tip line, and the screen stays open.
        q.query("9999", "13800000009")
        val msg = "未查询到订单，请核对身份证后四位和手机号"
        waitUntil("not found") { ShadowToast.getTextOfLatestToast() == msg }
        assertEquals(msg, q.window.decorView.text(R.id.tvTip))
        assertNull(shadowOf(q).nextStartedActivity)
        q.query("1237", "13800000001")
        waitUntil("order page") { shadowOf(q).peekNextStartedActivity() != null }
        assertEquals(AuthActivity::class.java.name, shadowOf(q).nextStartedActivity.component?.className)
        assertEquals("AUTH202503010001", AuthSession.orderInfo?.orderNo)
        // A found order puts both the order and the queried phone into AuthSession.
        assertEquals("13800000001", AuthSession.phone)
    }

    @Test fun orderPageShowsStatusAndGatesAuth() {
        // The first phone's order has an unpaid recharge and two required attachments still open,
        // so Auth shows a dialog listing them and starts nothing.
        var a = openOrder("13800000001")
        assertEquals("示例通信", a.text(R.id.tvPlatformName))
        // The logo letter is the first character of the platform name.
        assertEquals("示", a.text(R.id.tvLogoLetter))
        assertEquals("待认证", a.text(R.id.tvStatusBadge))
        assertEquals("AUTH202503010001", a.row(R.id.rowOrderNo))
        assertEquals("¥50.00", a.row(R.id.rowRechargeAmount))
        assertEquals("未预存", a.row(R.id.rowRechargeStatus))
        assertEquals("认证附件 (3项，2项必传未完成)", a.text(R.id.btnAttachments))
        assertTrue(a.shown(R.id.btnRefund))
        a.findViewById<Button>(R.id.btnAuth).performClick()
        assertEquals("请先上传以下必传附件", dialog().title)
        assertEquals("• 入网协议签字页\n• 本人声明视频", dialog().message)
        assertNull(shadowOf(a).nextStartedActivity)

        // The second phone's order has no open required items, so Auth goes straight to
        // NfcActivity.
        a = openOrder("13800000002")
        assertEquals("认证附件 (2项)", a.text(R.id.btnAttachments))
        a.findViewById<Button>(R.id.btnAuth).performClick()
        assertEquals("com.cyrelio.auth.nfc.ui.NfcActivity", shadowOf(a).nextStartedActivity.component?.className)

        // The fourth phone's order is already authenticated. The hint and the shipping note show,
        // and none of the action buttons does.
        a = openOrder("13800000004")
        assertEquals("认证成功，等待发货", a.text(R.id.tvStatusHint))
        assertTrue(a.shown(R.id.tvShipDelayHint))
        for (b in listOf(R.id.btnAuth, R.id.btnAttachments, R.id.btnRefund, R.id.btnGoRecharge)) assertFalse(a.shown(b))
    }

    @Test fun refundCancelsOrderThenIsRefused() {
        val a = openOrder("13800000001")
        // Taps refund and accepts the confirmation dialog with its positive button.
        fun confirm() {
            a.findViewById<Button>(R.id.btnRefund).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        confirm()
        waitUntil("refund result") { dialog().message == "退单退款申请已受理，款项将原路退回，请注意查收。" }
        // Once the refund is accepted, the stub order's auth_status reads 3.
        assertEquals(3, StubServers.order("AUTH202503010001")!!.get("auth_status").asInt)
        // The page still offers the refund; the stand-in now refuses the cancelled order.
        confirm()
        // The refusal shows as a toast rather than the result dialog.
        waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "订单已取消，不支持退单退款" }
    }
}
