/*
 * Checks CosUploader against the stub COS server. A file signed with the configured secret is
 * stored byte for byte under the path of the returned URL. After the secret key is changed, the
 * upload is refused with a 403 and nothing is stored.
 */
package com.cyrelio.auth.tencent

import com.cyrelio.auth.TestSupport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.StubServers

@RunWith(RobolectricTestRunner::class)
class CosUploaderTest {
    @Before fun setUp() { TestSupport.servers(); TestSupport.config() }

    /** The COS stand-in accepts the app's q-sign-* signature, and refuses it made with another key. */
    @Test fun signatureAcceptedOnlyWithTheConfiguredSecret() {
        val file = File(TestSupport.app.cacheDir, "cos.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val url = runBlocking { CosUploader.uploadFile(file.path, CosUploader.CosType.VIDEO) }
        // The stub indexes stored objects by the URL with its https host prefix removed.
        assertArrayEquals(file.readBytes(), StubServers.cosObjects[url.removePrefix("https://${StubServers.cosHost}/")])

        val key = TencentConfig.dynamicSecretKey
        TencentConfig.dynamicSecretKey = key + "x"
        try {
            runBlocking { CosUploader.uploadFile(file.path, CosUploader.CosType.IDCARD) }
            fail("accepted with another key")
        } catch (e: IllegalStateException) {
            // uploadFile reports the refusal as an IllegalStateException whose message starts with
            // the upload-failed text followed by 403.
            assertTrue(e.message, e.message!!.startsWith("COS 上传失败: 403"))
        } finally {
            TencentConfig.dynamicSecretKey = key
        }
        // IDCARD uploads go under idcard/, so finding no such key shows the refused upload left
        // nothing behind.
        assertTrue(StubServers.cosObjects.keys.none { it.startsWith("idcard/") })
    }
}
