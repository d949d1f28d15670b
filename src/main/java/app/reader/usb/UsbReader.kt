package app.reader.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.LogUtils
import idcard.parser.IdCardProtocol
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

/**
 * USB SAM 读卡器（一个进程一个）：找设备、申请权限、打开，收发 SAM 帧。
 */
class UsbReader private constructor() {

    object Holder {
        private val reader = UsbReader()
        fun get(): UsbReader = reader
    }

    var vendorId = 0
    var productId = 0
    var initListener: InitListener? = null
    var usbInterface: UsbInterface? = null
    var connection: UsbDeviceConnection? = null
    private var epIn: UsbEndpoint? = null
    private var epOut: UsbEndpoint? = null
    private var request: UsbRequest? = null

    @Synchronized
    fun open(context: Context) {
        close()
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = manager.deviceList.values.firstOrNull { it.vendorId == vendorId && it.productId == productId }
        if (device == null) return fail("未找到USB读卡器")
        if (!manager.hasPermission(device)) {
            val intent = Intent(BoardCastUtils.ACTION_USB_PERMISSION).setPackage(context.packageName)
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
            initListener?.onResponse(StatusCode.ININ_ING.code, "请求USB权限")
            return
        }
        val conn = manager.openDevice(device) ?: return fail("打开USB读卡器失败")
        val intf = device.getInterface(0)
        if (!conn.claimInterface(intf, true)) {
            conn.close()
            return fail("占用USB接口失败")
        }
        for (i in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(i)
            if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
            if (ep.direction == UsbConstants.USB_DIR_IN) epIn = ep else epOut = ep
        }
        connection = conn
        usbInterface = intf
        if (epIn == null || epOut == null) return fail("未找到USB端点")
        request = UsbRequest().also { it.initialize(conn, epIn) }
        val samId = IdCardProtocol.readSamId(exchange(IdCardProtocol.cmdSamInit, 64, 500))
        if (samId.isEmpty()) return fail("SAM初始化失败")
        Constant.OPEN_USB = true
        initListener?.onResponse(StatusCode.ININ_OK.code, samId)
    }

    @Synchronized
    fun close() {
        Constant.OPEN_USB = false
        request?.close()
        usbInterface?.let { connection?.releaseInterface(it) }
        connection?.close()
        request = null
        usbInterface = null
        connection = null
        epIn = null
        epOut = null
    }

    private fun fail(reason: String) {
        LogUtils.e("UsbReader", reason)
        initListener?.onResponse(StatusCode.ININ_FAILE.code, reason)
    }

    /** 发送一帧，按包读取直到收到完整有效帧（去掉包尾的填充），最多 length 字节。 */
    @Synchronized
    fun exchange(frame: ByteArray, length: Int, timeoutMs: Int): ByteArray {
        write(frame)
        val out = ByteArrayOutputStream()
        while (true) {
            val data = out.toByteArray()
            if (IdCardProtocol.isValidFrame(data)) {
                return data.copyOf(((data[5].toInt() and 0xff) shl 8) + (data[6].toInt() and 0xff) + 7)
            }
            if (data.size >= length) return data
            out.write(read(timeoutMs) ?: return data)
        }
    }

    private fun read(timeoutMs: Int): ByteArray? {
        val conn = connection ?: return null
        val req = request ?: return null
        val buf = ByteBuffer.allocate(epIn!!.maxPacketSize)
        if (!req.queue(buf)) return null
        try {
            conn.requestWait(timeoutMs.toLong())
        } catch (e: TimeoutException) {
            req.cancel()
            return null
        }
        return buf.array().copyOf(buf.position())
    }

    /** 通过 SAM 透传指令把 APDU 交给卡片，返回卡片应答（数据 + SW）。 */
    fun sendRaw(apdu: ByteArray, timeoutMs: Int): ByteArray? {
        return IdCardProtocol.splitResponse(exchange(IdCardProtocol.buildCommandFrameWithPrefix(apdu), 1024, timeoutMs))?.second
    }

    fun write(frame: ByteArray) {
        connection?.bulkTransfer(epOut, frame, frame.size, 300)
    }
}
