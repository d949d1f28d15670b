/*
 * Tests the ID card photo step. Both sides are shot through IdCardCameraActivity and then
 * submitted. Submitting runs OCR and compares the read fields with the NFC card in AuthSession
 * before uploading and opening the signature screen. setUp loads the order and a matching NFC card
 * and grants the camera permission. The test passes through a rejected unclear photo, a sharp
 * photo checked against another holder's card, and a matching submit whose upload record and COS
 * objects are then checked.
 */
package com.cyrelio.auth.ui

import android.Manifest
import android.view.View
import android.widget.Button
import com.cyrelio.auth.TestSupport
import com.cyrelio.auth.data.NfcCardInfo
import com.cyrelio.auth.data.OrderInfo
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.model.OrderResp
import com.cyrelio.auth.tencent.photo
import com.cyrelio.read.demo.R
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class IdCardUploadActivityTest {
    private val order = "AUTH202503010001"

    /** The card as NfcActivity maps it after a read (only the fields the photo check uses differ per holder). */
    private fun nfcCard(name: String, id: String) = NfcCardInfo(name, "男", "汉", "", "1990/01/01", "北京市东城区示例路1号", id,
        "北京市公安局东城分局", "2020/01/01", "2030/01/01", "", "", null)

    @Before fun setUp() {
        TestSupport.servers(); TestSupport.config(); AuthSession.reset()
        AuthSession.orderInfo = OrderInfo.from(Gson().fromJson(StubServers.order(order), OrderResp::class.java))
        AuthSession.nfcCardInfo = nfcCard("张三", "110101199001011237")
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Taps [box], runs the camera screen it opens, shoots, and hands the result back; gives the photo path. */
    private fun shoot(up: IdCardUploadActivity, box: Int): String {
        up.findViewById<View>(box).performClick()
        // The intent started by the box tap is used both to build the camera activity and to route
        // its result back to the upload screen.
        val req = shadowOf(up).nextStartedActivity
        val cam = Robolectric.buildActivity(IdCardCameraActivity::class.java, req).setup().get()
        cam.findViewById<View>(R.id.btnCapture).performClick()
        // The camera finishes itself once the photo is saved, so waiting for isFinishing waits for
        // the file.
        TestSupport.waitUntil("photo saved") { cam.isFinishing }
        shadowOf(up).receiveResult(req, shadowOf(cam).resultCode, shadowOf(cam).resultIntent)
        return shadowOf(cam).resultIntent.getStringExtra(IdCardCameraActivity.EXTRA_PHOTO_PATH)!!
    }

    private fun submitShows(up: IdCardUploadActivity, msg: String) {
        up.findViewById<Button>(R.id.btnSubmit).performClick()
        TestSupport.waitUntil(msg) { ShadowToast.getTextOfLatestToast() == msg }
    }

    @Test fun submitChecksPhotosAndOpensSignature() {
        val up = Robolectric.buildActivity(IdCardUploadActivity::class.java).setup().get()
        val paths = listOf(shoot(up, R.id.boxFront), shoot(up, R.id.boxBack))
        // Photo file names start with front_ or back_ according to the side.
        assertEquals(listOf("front_", "back_"), paths.map { File(it).name.substringBefore('_') + "_" })
        assertTrue(paths.all { File(it).length() > 0 })
        // the camera stand-in shoots a plain grey frame
        submitShows(up, "正面：身份证不清晰请重新拍摄")
        // sharp pictures of the card in their place; first against another holder's NFC read
        for (p in paths) File(photo("card")).copyTo(File(p), overwrite = true)
        AuthSession.nfcCardInfo = nfcCard("李四", "110101199001015672")
        // A mismatch stops the submit before any upload, so the stub records nothing for the
        // order.
        submitShows(up, "正面照片信息与认证信息不匹配，请重新上传")
        assertNull(StubServers.uploads[order])

        AuthSession.nfcCardInfo = nfcCard("张三", "110101199001011237")
        up.findViewById<Button>(R.id.btnSubmit).performClick()
        TestSupport.waitUntil("signature screen") { shadowOf(up).peekNextStartedActivity() != null }
        assertEquals(SignatureActivity::class.java.name, shadowOf(up).nextStartedActivity.component?.className)
        // The upload screen finishes itself after starting the signature screen.
        assertTrue(up.isFinishing)
        val sent = StubServers.uploads.getValue(order)
        assertEquals(listOf(AuthSession.frontPhotoUrl, AuthSession.backPhotoUrl), listOf(sent["id_card_front_url"], sent["id_card_back_url"]))
        // Each sent value names a stored COS object once the part up to .com/ is dropped.
        assertTrue(sent.values.all { StubServers.cosObjects.containsKey(it.substringAfter(".com/")) })
    }
}
