/*
 * Runs TencentOcrService's ID card and handwriting OCR against the stub Tencent endpoint using
 * generated JPEGs. It also checks the helpers that turn a quality score and warning codes into
 * user text. The chequered image reads as a valid card and as text, the flat one fails the quality
 * check and yields no text, and a changed secret key breaks the TC3 signature.
 */
package com.cyrelio.auth.tencent

import com.cyrelio.auth.TestSupport
import com.cyrelio.auth.tencent.TencentOcrService.qualityMessage
import com.cyrelio.auth.tencent.TencentOcrService.warnMessage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** A JPEG in the app's cache: a black-and-white chequer (a sharp card, or ink), or nearly uniform when [flat]. */
internal fun photo(name: String, flat: Boolean = false): String {
    val img = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
    // Squares are 40 px wide, and a pixel is black when x/40 + y/40 is even. So (0,0) is black,
    // (40,0) is light and (80,0) is black again. With flat set, every pixel is 0xEEEEEE.
    for (y in 0 until 480) for (x in 0 until 640) img.setRGB(x, y, if (!flat && (x / 40 + y / 40) % 2 == 0) 0 else 0xEEEEEE)
    return File(TestSupport.app.cacheDir, "$name.jpg").also { ImageIO.write(img, "jpg", it) }.path
}

@RunWith(RobolectricTestRunner::class)
class TencentOcrServiceTest {
    @Before fun setUp() { TestSupport.servers(); TestSupport.config() }

    @Test fun handwritingOcrReturnsDetectedText() = runBlocking {
        val r = TencentOcrService.handwritingOcr(photo("ink"))
        assertNull(r.rawError)
        assertEquals("张三", r.text)
    }

    @Test fun qualityWarningAndErrorMessages() = runBlocking {
        val sharp = TencentOcrService.idCardOcr(photo("sharp"), "FRONT")
        assertEquals(listOf(null, "张三", "110101199001011237"), listOf(sharp.rawError, sharp.name, sharp.idNum))
        // neither the photo sent nor what was read from it reaches the log
        assertTrue(ShadowLog.getLogs().none { "ImageBase64" in it.msg || sharp.idNum in it.msg })
        assertNull(qualityMessage(sharp.quality))
        assertNull(warnMessage(sharp.warnInfos))
        val flat = TencentOcrService.idCardOcr(photo("flat", flat = true), "FRONT")
        assertEquals("身份证不清晰请重新拍摄", qualityMessage(flat.quality))
        // A quality of 70 passes and 69 gets the retake message, so the cut-off lies between those
        // two values.
        assertEquals(listOf(null, "身份证不清晰请重新拍摄"), listOf(qualityMessage(70), qualityMessage(69)))
        // only the first code picks the message
        assertEquals(
            listOf("身份证被遮挡", "疑似PS痕迹", "身份证反光", "疑似复印件", "疑似复印件", "疑似翻拍", "身份证边框不完整", null),
            listOf(-9105, -9106, -9107, -9108, -9102, -9103, -9101, -9999).map { warnMessage(listOf(it, -9105)) })
        assertNull(warnMessage(emptyList()))
        // Response.Error: no text on a blank page
        val blank = TencentOcrService.handwritingOcr(photo("blank", flat = true))
        assertEquals(listOf("", "图片中未检测到文本"), listOf(blank.text, blank.rawError))
    }

    @Test fun tc3SignatureCheckedByStandIn() = runBlocking {
        val key = TencentConfig.dynamicSecretKey
        val p = photo("sig")
        try {
            assertNull(TencentOcrService.idCardOcr(p, "BACK").rawError)
            TencentConfig.dynamicSecretKey = key + "x"
            val r = TencentOcrService.idCardOcr(p, "BACK")
            // A refused signature comes back as an error result carrying the server's message and
            // quality 0, not as an exception.
            assertEquals(listOf(true, "签名验证失败", 0), listOf(r.isError, r.rawError, r.quality))
        } finally {
            TencentConfig.dynamicSecretKey = key
        }
    }
}
