/*
 * Drives the attachment list screen through picking or shooting files and uploading them to the
 * stub COS and order servers. querySession first loads the order into AuthSession through the view
 * model, and each card in the list is found by its attachment-key tag. One test uploads a picked
 * JPEG and a large video, then checks the stored bytes, card states, the remaining-count toast and
 * the final dialog. The other shoots a camera photo, recreates the screen while the camera is
 * open, and checks that the new instance still uploads it.
 */
package com.cyrelio.auth.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.cyrelio.auth.TestSupport
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.ui.viewmodel.OrderQueryViewModel
import com.cyrelio.read.demo.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.servers.StubServers

/** Runs the order query as the order-query screen does, so AuthSession holds the order. */
internal fun querySession(last4: String, phone: String) {
    // The reset comes first so the wait below can only end once this query has filled orderInfo.
    AuthSession.reset()
    OrderQueryViewModel().queryOrder(last4, phone)
    TestSupport.waitUntil("order query") { AuthSession.orderInfo != null }
}

@RunWith(RobolectricTestRunner::class)
class AttachmentListActivityTest {
    @Before fun setUp() { TestSupport.servers(); TestSupport.config() }

    @Test fun pickedImageAndVideoUploadThenAllDoneDialog() {
        querySession("1237", "13800000001")
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val act = Robolectric.buildActivity(AttachmentListActivity::class.java).setup().get()
        val dir = File(act.cacheDir, "picked").apply { mkdirs() }
        val image = File(dir, "p.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Over the 3 MB threshold, so VideoCompress hands it to the LightCompressor stand-in.
        val video = File(dir, "v.mp4").apply { writeBytes(ByteArray(3 * 1024 * 1024 + 7) { it.toByte() }) }

        fun upload(key: String, file: File): Pair<View, ByteArray?> {
            // Each card carries its attachment key as a view tag, which is how the upload button
            // of a given row is found.
            val card = act.findViewById<View>(R.id.attachmentListContainer).findViewWithTag<View>(key)
            val btn = card.findViewById<Button>(R.id.btnUpload)
            btn.performClick()
            ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnAlbum).performClick()
            // The picker result is delivered to the intent the album button started, and carries
            // the file's uri.
            shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            TestSupport.waitUntil("upload $key") { btn.text == "重新上传" }
            assertEquals("已上传", card.findViewById<TextView>(R.id.tvAuditStatus).text)
            // The uploaded URL is read back from the stub order record, and the COS bytes stored
            // under that path are returned together with the card.
            val url = StubServers.order("AUTH202503010001")!!.getAsJsonArray("attachments")
                .first { it.asJsonObject["key"].asString == key }.asJsonObject["url"].asString
            return card to StubServers.cosObjects[url.removePrefix("https://${StubServers.cosHost}/")]
        }

        val (img, jpeg) = upload("contract", image)
        // The stored image begins with the JPEG start bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg!!.take(2))
        assertEquals(View.VISIBLE, img.findViewById<View>(R.id.ivPreview).visibility)
        // One required item is still open after the contract, so a toast counts it. After the
        // video is uploaded, the all-done dialog appears instead.
        assertEquals("还有 1 项必传附件未上传，完成后即可继续认证", ShadowToast.getTextOfLatestToast())
        val (vid, mp4) = upload("statement_video", video)
        // The stored video equals the source bytes even though it passed through compression.
        assertArrayEquals(video.readBytes(), mp4)
        assertEquals(View.VISIBLE, vid.findViewById<View>(R.id.tvVideoUploaded).visibility)
        assertEquals("附件上传完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun photoTakenWhileScreenRecreatedUploadsAndOrderListCounts() {
        querySession("1237", "13800000001")
        AuthSession.attachments = emptyList() // the cards come from the order's own list
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.CAMERA)
        val c = Robolectric.buildActivity(AttachmentListActivity::class.java).setup()
        fun btn() = c.get().findViewById<View>(R.id.attachmentListContainer).findViewWithTag<View>("contract").findViewById<Button>(R.id.btnUpload)
        btn().performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnCamera).performClick()
        val cap = shadowOf(c.get()).nextStartedActivityForResult.intent
        // Acts as the camera app by writing a JPEG to the uri the capture intent asked for.
        c.get().contentResolver.openOutputStream(cap.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!
            .use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // rotated while the camera app is open: the new screen takes the photo
        c.recreate()
        // The result arrives with an empty intent, so the recreated activity has to know the photo
        // uri on its own.
        shadowOf(c.get()).receiveResult(cap, Activity.RESULT_OK, Intent())
        TestSupport.waitUntil("upload after recreate") { btn().text == "重新上传" }
        assertEquals("还有 1 项必传附件未上传，完成后即可继续认证", ShadowToast.getTextOfLatestToast())
    }
}
