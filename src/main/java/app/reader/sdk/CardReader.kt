package app.reader.sdk

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import java.io.File
import java.lang.ref.WeakReference

/** 读卡器（NFC、USB SAM 等）的统一接口，读卡器不支持的方法留空 */
interface CardReader {
    fun isReading(): Boolean
    fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener)
    fun initWithFile(context: Context, appid: String, device: File, port: Int, ip: String, port2: Int, initListener: InitListener)
    fun disconnect()
    fun startReadCard(context: Context, readCardListener: ReadCardListener)
    fun readWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener)
    fun readWithMrzIntent(
        context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener,
    )
    fun readWithCanIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener)
    fun readNfcTag(context: Context, tag: Tag, readCardListener: ReadCardListener)
    fun readNfcTagWithMrz(
        context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener,
    )
    fun readNfcTagWithCan(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener)
    fun getBLEVoltage(callBack: (String) -> Unit)
    fun writeByteArray(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?)
    fun readByteArray(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?)
    fun sendByteArray(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?)
    fun checkFP(fpCmd: Byte, time: Long)
    fun closeOrOpenAutoFindCard(isClosed: Boolean)
    fun reset()
    fun changeBleName(name: String, callBack: (Boolean, String) -> Unit)
    fun registerListener(context: Context, readCardListener: ReadCardListener)
    fun resume()
    fun pause()
    fun readCardStop()
    fun readCardReleaseDestory()

    /** 各读卡器共用的部分：context、appid、服务地址和监听，不读卡 */
    object ReadCardRegistry {
        var appid = ""
        var ip = ""
        var initListener: InitListener? = null
        var readCardListener: ReadCardListener? = null

        fun init(context: Context, appid: String, ip: String, initListener: InitListener) {
            NSdkObject.contextWeakReference = WeakReference(context.applicationContext)
            this.appid = appid
            this.ip = ip
            this.initListener = initListener
        }

        fun initWithFile(context: Context, appid: String, device: File, ip: String, initListener: InitListener) =
            init(context, appid, ip, initListener)

        fun registerListener(context: Context, readCardListener: ReadCardListener) {
            NSdkObject.contextWeakReference = WeakReference(context.applicationContext)
            this.readCardListener = readCardListener
        }

        fun startReadCard(context: Context, readCardListener: ReadCardListener) = registerListener(context, readCardListener)

        fun readWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) =
            registerListener(context, readCardListener)

        fun readWithMrzIntent(
            context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener,
        ) = registerListener(context, readCardListener)

        fun readWithCanIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) =
            registerListener(context, readCardListener)

        fun readNfcTag(context: Context, tag: Tag, readCardListener: ReadCardListener) = registerListener(context, readCardListener)

        fun readNfcTagWithMrz(
            context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener,
        ) = registerListener(context, readCardListener)

        fun readNfcTagWithCan(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) =
            registerListener(context, readCardListener)
    }
}
