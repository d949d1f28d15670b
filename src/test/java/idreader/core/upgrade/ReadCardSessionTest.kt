/*
 * Checks that a push message naming a firmware file makes ReadCardSession download it over https
 * and flash it to the USB reader, and that an http address is never fetched.
 */
package idreader.core.upgrade

import app.reader.usb.initSamReader
import com.cyrelio.auth.TestSupport
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.devices.UsbSamReaderStub

@RunWith(RobolectricTestRunner::class)
class ReadCardSessionTest {
    @Test fun pushMessageDownloadsFirmwareAndSendsItInPackets() {
        TestSupport.servers()
        initSamReader(UsbSamReaderStub.Card.NONE)
        val url = "https://api.vendor.example/firmware/reader-fw-v2.bin"
        // Handling runs in the background, so the test polls the reader's state instead of
        // checking right away.
        ReadCardSession.instance().handlePushMessage(TestSupport.app, """{"fileName":"fw.bin","downloadUrl":"$url"}""")
        // firmwareOk is set only after the reader's length and XOR check on the whole received
        // image has passed.
        TestSupport.waitUntil("firmware upgrade") { UsbSamReaderStub.firmwareOk && !ReadCardSession.instance().isUpgrading() }
        assertArrayEquals(URL(url).readBytes(), UsbSamReaderStub.firmware.toByteArray())

        // a plain http address is refused: nothing is fetched, so nothing is flashed
        val hits = AtomicInteger()
        // Port 0 lets the system choose a free port, and every request to it is counted.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { hits.incrementAndGet(); it.sendResponseHeaders(200, 1); it.responseBody.use { o -> o.write(1) } }
            start()
        }
        try {
            ReadCardSession.instance().handlePushMessage(TestSupport.app, """{"fileName":"fw.bin","downloadUrl":"http://127.0.0.1:${http.address.port}/fw.bin"}""")
            // A fixed wait, since a refused download leaves nothing to poll for; zero hits means
            // no request was made.
            Thread.sleep(1000)
            assertEquals(0, hits.get())
        } finally {
            http.stop(0)
        }
    }
}
