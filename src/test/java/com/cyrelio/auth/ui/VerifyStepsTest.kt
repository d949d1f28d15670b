/*
 * Walks the three screens that follow the ID photos: signature, face video and result. setUp loads
 * the first phone's order into AuthSession through querySession, so each screen starts from a
 * queried order. Uploads land in the stub COS store and order records, which cosBytes and
 * StubServers.uploads read back. The face test also shows that a failed upload keeps the user on
 * the intro screen. The result test covers a cancelled payment and an order with nothing to
 * pre-deposit.
 */
package com.cyrelio.auth.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyrelio.auth.TestSupport
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.tencent.TencentConfig
import com.cyrelio.read.demo.R
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.servers.StubServers

/** Signature, face video and result screens (jobs 9, 10, 11). */
@RunWith(RobolectricTestRunner::class)
class VerifyStepsTest {
    private val no = "AUTH202503010001"

    @Before fun setUp() { TestSupport.servers(); TestSupport.config(); querySession("1237", "13800000001") }

    /**
     * Maps a COS URL to its stored bytes by stripping the https host prefix, giving null when
     * nothing is stored.
     */
    private fun cosBytes(url: String) = StubServers.cosObjects[url.removePrefix("https://${StubServers.cosHost}/")]

    private fun startedClass(act: Activity): String {
        // The next screen is started only after the work the click triggers has finished, so this
        // waits for it before reading the intent.
        TestSupport.waitUntil("next screen") { shadowOf(act).peekNextStartedActivity() != null }
        return shadowOf(act).nextStartedActivity.component!!.className
    }

    @Test fun signatureRefusedEmptyThenDrawnUploadedOpensFace() {
        val act = Robolectric.buildActivity(SignatureActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = act.findViewById<View>(R.id.btnConfirm)
        val overlay = act.findViewById<View>(R.id.previewOverlay)
        // Confirming with nothing drawn shows the empty-signature toast and keeps the preview
        // hidden.
        confirm.performClick()
        assertEquals(act.getString(R.string.signature_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, overlay.visibility)

        val pad = act.findViewById<View>(R.id.signatureView)
        // A down, move and up stroke from (20,20) to (90,90) marks the pad as drawn, so the next
        // confirm shows a preview image.
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 90f, MotionEvent.ACTION_UP to 90f)
            .forEach { (a, p) -> pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, p, p, 0)) }
        confirm.performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertNotNull(act.findViewById<ImageView>(R.id.ivPreview).drawable)
        // Accepting the preview uploads the image under a commitment path and records its URL as
        // anti_fraud_url before the face intro opens.
        act.findViewById<View>(R.id.btnPreviewConfirm).performClick()

        assertEquals(FaceVerifyIntroActivity::class.java.name, startedClass(act))
        val url = StubServers.uploads[no]!!["anti_fraud_url"]!!
        assertEquals(AuthSession.signatureUrl, url)
        assertTrue(url, url.contains("/commitment/") && cosBytes(url) != null)
    }

    @Test fun faceVideoRecordedSubmittedOpensResult() {
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val intro = Robolectric.buildActivity(FaceVerifyIntroActivity::class.java).setup().get()
        intro.findViewById<View>(R.id.btnStart).performClick()
        // Advances the main looper 300 ms so the recording request started by the button is there
        // to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val rec = shadowOf(intro).nextStartedActivityForResult.intent

        // FaceVerifyActivity runs the system camera; the "camera" writes the video to the uri it was given.
        val face = Robolectric.buildActivity(FaceVerifyActivity::class.java, rec).setup().get()
        val cap = shadowOf(face).nextStartedActivityForResult.intent
        // The face screen asks the system for video capture and passes an EXTRA_OUTPUT uri.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cap.action)
        val bytes = ByteArray(4096) { (it * 31).toByte() }
        face.contentResolver.openOutputStream(cap.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { it.write(bytes) }
        shadowOf(face).receiveResult(cap, Activity.RESULT_OK, Intent())
        // Receiving the camera result finishes the face screen, and its result is then passed back
        // to the intro screen by hand.
        assertTrue(face.isFinishing)
        shadowOf(intro).receiveResult(rec, shadowOf(face).resultCode, shadowOf(face).resultIntent)

        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.rowActions).visibility)
        generateSequence { shadowOf(intro).nextStartedActivity }.count() // started intents are app-wide: drop the two above
        // a failed upload shows its error and stays here for another try
        val key = TencentConfig.dynamicSecretKey
        // A wrong key makes the upload fail, and the key is restored before the retry.
        TencentConfig.dynamicSecretKey = key + "x"
        intro.findViewById<View>(R.id.btnSubmit).performClick()
        // The error toast starts with the video-upload-failed text, and no next screen is started.
        TestSupport.waitUntil("upload error") { ShadowToast.getTextOfLatestToast()?.startsWith("视频上传失败") == true }
        assertNull(shadowOf(intro).peekNextStartedActivity())
        TencentConfig.dynamicSecretKey = key
        intro.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(ResultActivity::class.java.name, startedClass(intro))
        val url = StubServers.uploads[no]!!["video_url"]!!
        assertEquals(AuthSession.videoUrl, url)
        // The stored video equals the bytes the camera wrote.
        assertArrayEquals(bytes, cosBytes(url))
    }

    @Test fun resultRechargeGoesToAlipayUnpaidAndNoneDueShown() {
        val act = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        val status = act.findViewById<TextView>(R.id.tvRechargeStatus)
        // The first order's recharge is unpaid, so the status reads as awaiting payment.
        assertEquals("预存状态：待支付", status.text)
        act.findViewById<View>(R.id.btnRecharge).performClick()
        // The stub Alipay reply is a cancel. The recharge request is recorded with this order
        // number, but the status and hasRecharged stay unpaid.
        TestSupport.waitUntil("alipay answer") { ShadowToast.getTextOfLatestToast() == "已取消支付" }
        assertEquals(no, StubServers.recharges.values.single()["order_no"].asString)
        assertEquals("预存状态：待支付", status.text)
        assertFalse(AuthSession.hasRecharged)

        // querySession resets AuthSession and loads the second phone's order, which needs no
        // pre-deposit, so the recharge button is hidden.
        querySession("1237", "13800000002")
        val none = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        assertEquals("预存状态：无需预存", none.findViewById<TextView>(R.id.tvRechargeStatus).text)
        assertEquals(View.GONE, none.findViewById<View>(R.id.btnRecharge).visibility)
    }
}
