package app.reader.nfc

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.nfc.socialcard.SocialSecurityCardReader
import app.reader.sdk.CardReader
import app.reader.sdk.CardReader.ReadCardRegistry
import app.sdk.reader.nfc.ApduSender
import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import idcard.parser.IdCardProtocol
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * NFC 读卡：身份证由解码服务（持有 SAM）经手机转发 APDU 读取，社保卡直接读取。
 *
 * 与解码服务的协议：每条消息为 4 字节长度 + 内容。手机先发 'I'(初始化) 或 'R'(读卡) + "appId\nappKey\nappSecret"；
 * 服务回 0x00 通过或 0x03 + 原因。读卡时服务发 0x01 + APDU，手机回卡片应答（失败为空），
 * 直到 0x02 + dn 长度(1) + dn + 二代证帧（AA AA AA 96 69 …）或 0x03 + 原因。
 */
class NfcCardReader(
    private val appKey: String,
    private val appSecret: String,
    private val openSound: Boolean,
    private val resultRepeatIdCard: Boolean,
) : CardReader {

    init {
        Constant.READCARD_TYPE = ReadCardType.NFC
    }

    private val handler = Handler(Looper.getMainLooper())
    private var appid = ""
    private var ip = ""
    private var port = 0
    @Volatile
    private var session = 0
    @Volatile
    private var reading = false
    private var lastData: IdCardData? = null
    private val tone by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }

    override fun isReading(): Boolean = reading

    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        ReadCardRegistry.init(context, appid, ip, initListener)
        this.appid = appid
        this.ip = ip
        this.port = port
        handler.post { initListener.onResponse(StatusCode.ININ_ING.code, StatusCode.ININ_ING.msg) }
        thread {
            val result = try {
                open('I').close()
                StatusCode.ININ_OK.code to StatusCode.ININ_OK.msg
            } catch (e: Exception) {
                LogUtils.e("readcard", "解码服务连接失败：${e.message}")
                StatusCode.ININ_FAILE.code to "${StatusCode.ININ_FAILE.msg}：${e.message}"
            }
            handler.post { initListener.onResponse(result.first, result.second) }
        }
    }

    override fun readWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        ReadCardRegistry.readWithIntent(context, intent, readCardListener)
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        readNfcTag(context, tag, readCardListener)
    }

    override fun readNfcTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        ReadCardRegistry.readNfcTag(context, tag, readCardListener)
        val listener = MainListener(readCardListener, ++session)
        reading = true
        thread {
            try {
                read(tag, listener)
            } finally {
                reading = false
            }
        }
    }

    private fun read(tag: Tag, listener: ReadCardListener) {
        val isoDep = try {
            IsoDep.get(tag)!!.apply { connect() }
        } catch (e: Exception) {
            listener.onReadCardState(StatusCode.READ_UID_FAILE.code, StatusCode.READ_UID_FAILE.msg)
            return
        }
        try {
            listener.onReadCardState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            // 社保卡（Type A，有历史字节）应答其 SELECT 时按社保卡读取
            if (isoDep.historicalBytes != null && SocialSecurityCardReader.readCard(isoDep, listener)) return
            val uuid = BytesUtils.bytesToHexString(tag.id)
            val last = lastData
            val repeat = last?.uuid == uuid
            if (repeat && !resultRepeatIdCard) return
            val data = if (Constant.isOpenLocalCache && repeat) last!! else decode(isoDep, uuid, listener)
            lastData = data
            listener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            if (openSound) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
            listener.onReadIDCardSuccess(data)
            ReadCardUtils.idCardPhoto(data, listener)
        } catch (e: Exception) {
            LogUtils.e("readcard", "读卡失败：${e.message}")
            listener.onReadCardState(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}：${e.message}")
        } finally {
            try {
                isoDep.close()
            } catch (e: Exception) {
            }
        }
    }

    /** 在卡片和解码服务之间转发 APDU，解析服务最后返回的二代证帧 */
    private fun decode(isoDep: IsoDep, uuid: String, listener: ReadCardListener): IdCardData {
        val startTime = SystemClock.elapsedRealtime()
        listener.onReadCardState(StatusCode.READCARD_READING.code, StatusCode.READCARD_READING.msg)
        val result = open('R').use { relay(it, isoDep) }
        val dnLength = result[0].toInt() and 0xff
        val data = IdCardProtocol.parseIdCard(result.copyOfRange(1 + dnLength, result.size), startTime)
            ?: throw IOException("证件信息解析失败")
        data.dn = String(result, 1, dnLength)
        data.uuid = uuid
        return data
    }

    private fun relay(link: Link, isoDep: IsoDep): ByteArray {
        while (true) {
            val msg = link.read()
            when (msg[0].toInt()) {
                1 -> link.write(ApduSender.send(isoDep, msg.copyOfRange(1, msg.size)) ?: ByteArray(0))
                2 -> return msg.copyOfRange(1, msg.size)
                else -> throw IOException(String(msg, 1, msg.size - 1))
            }
        }
    }

    /** 连接解码服务并校验 appId/appKey/appSecret */
    private fun open(op: Char): Link {
        val socket = Socket()
        socket.connect(InetSocketAddress(ip, port), 5000)
        socket.soTimeout = 15000
        val link = Link(socket)
        try {
            link.write(byteArrayOf(op.code.toByte()) + "$appid\n$appKey\n$appSecret".toByteArray())
            val reply = link.read()
            if (reply[0].toInt() != 0) throw IOException(String(reply, 1, reply.size - 1))
        } catch (e: Exception) {
            link.close()
            throw e
        }
        return link
    }

    private class Link(private val socket: Socket) : Closeable {
        private val input = DataInputStream(socket.getInputStream())
        private val output = DataOutputStream(socket.getOutputStream())

        fun write(data: ByteArray) {
            output.writeInt(data.size)
            output.write(data)
            output.flush()
        }

        fun read(): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }

        override fun close() = socket.close()
    }

    /** 把回调转到主线程；readCardStop 之后的回调丢弃 */
    private inner class MainListener(private val listener: ReadCardListener, private val id: Int) : ReadCardListener {
        private fun post(block: () -> Unit) {
            handler.post { if (id == session) block() }
        }

        override fun onReadCardState(type: Int, msg: String) = post { listener.onReadCardState(type, msg) }
        override fun onReadIDCardSuccess(bean: IdCardData) = post { listener.onReadIDCardSuccess(bean) }
        override fun onReadICCardSuccess(icnumber: String, type: Int) = post { listener.onReadICCardSuccess(icnumber, type) }
        override fun onReadIDCardPhoto(frontPhoto: Bitmap?, backPhoto: Bitmap?) =
            post { listener.onReadIDCardPhoto(frontPhoto, backPhoto) }
        override fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) =
            post { listener.onAsynResult(isSuccess, msg, requestId) }
        override fun onReadPassportSuccess(data: EPassportData) = post { listener.onReadPassportSuccess(data) }
    }

    override fun initWithFile(context: Context, appid: String, device: File, port: Int, ip: String, port2: Int, initListener: InitListener) {}
    override fun disconnect() {}
    override fun startReadCard(context: Context, readCardListener: ReadCardListener) {}
    override fun readWithMrzIntent(
        context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener,
    ) {}
    override fun readWithCanIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {}
    override fun readNfcTagWithMrz(
        context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener,
    ) {}
    override fun readNfcTagWithCan(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) {}
    override fun getBLEVoltage(callBack: (String) -> Unit) {}
    override fun writeByteArray(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}
    override fun readByteArray(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}
    override fun sendByteArray(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}
    override fun checkFP(fpCmd: Byte, time: Long) {}
    override fun closeOrOpenAutoFindCard(isClosed: Boolean) {}
    override fun reset() {}
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {}
    override fun registerListener(context: Context, readCardListener: ReadCardListener) {
        ReadCardRegistry.registerListener(context, readCardListener)
    }
    override fun resume() {}
    override fun pause() {}

    override fun readCardStop() {
        session++
    }

    override fun readCardReleaseDestory() {
        session++
        lastData = null
    }
}
