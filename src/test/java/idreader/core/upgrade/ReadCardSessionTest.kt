package idreader.core.upgrade

import app.reader.usb.initSamReader
import com.cyrelio.auth.TestSupport
import java.net.URL
import org.junit.Assert.assertArrayEquals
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
        ReadCardSession.instance().handlePushMessage(TestSupport.app, """{"fileName":"fw.bin","downloadUrl":"$url"}""")
        TestSupport.waitUntil("firmware upgrade") { UsbSamReaderStub.firmwareOk && !ReadCardSession.instance().isUpgrading() }
        assertArrayEquals(URL(url).readBytes(), UsbSamReaderStub.firmware.toByteArray())
    }
}
