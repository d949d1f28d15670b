/*
 * Drives a USB card reader through a SAM: one background thread polls the reader until a card
 * appears, classifies it as an ID card, a passport or a bank card, and reads it. Results and
 * status go to the caller's ReadCardListener through a Handler on the main looper, so callbacks
 * run on the main thread. startReadCard, readWithMrzIntent and readWithCanIntent each forward to
 * ReadCardRegistry, store the listener, clear stopped, set passportMode and call startPolling.
 * readCardStop clears the listener and sets stopped, which ends the loop at its next empty poll.
 * Passport APDUs go through SAMCardService and bank APDUs through PBOCUtil, and both end in
 * UsbReader.sendRaw.
 */
package app.reader.usb

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.reader.sdk.CardReader
import app.reader.sdk.CardReader.ReadCardRegistry
import app.reader.sdk.NSdkObject
import idcard.parser.IdCardProtocol
import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.epassport.EPassportUtil
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import net.sf.scuba.smartcards.sam.SAMCardService

/**
 * Implementing TransceiveApdu lets pbocUtil send its bank-card APDUs back through transceive.
 */
class SamCardReader : CardReader, PBOCUtil.TransceiveApdu {

    init {
        // Every construction overwrites this global read type, so the last reader built wins.
        Constant.READCARD_TYPE = ReadCardType.SAM_USB_Multid
    }

    /**
     * Volatile because readCardStop writes it on the caller's thread while the polling loop reads
     * it on the executor thread.
     */
    @Volatile
    private var stopped = false
    @Volatile
    private var startTime: Long = 0
    /**
     * Holds the last passport read. When local cache is on, readPassport reuses it if the MRZ
     * fields match, so it is cleared before every fresh read.
     */
    private var passportData: EPassportData? = null
    /**
     * Written on the worker thread and read by the handler once MSG_READ_BASIC_SUCCESS is
     * delivered.
     */
    private var idCardData: IdCardData? = null
    private var listener: ReadCardListener? = null
    @Volatile
    private var pollTask: Future<*>? = null
    @Volatile
    private var passportMode = false
    /**
     * Built with this instance, so every APDU it sends goes through transceive.
     */
    private val pbocUtil = PBOCUtil(this)
    /**
     * A single thread, so at most one poll or read runs at a time; readCardReleaseDestory shuts it
     * down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    //护照mrz信息
    private var documentNumber: String = ""
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""
    private var canNumber: String = ""


    override fun isReading(): Boolean = false

    /**
     * Configures the shared UsbReader with the listener and the fixed vendor and product ids
     * before open is called last.
     */
    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        ReadCardRegistry.init(context, appid, ip, initListener)
        val reader = UsbReader.Holder.get()
        reader.initListener = initListener
        reader.vendorId = 0x0483
        reader.productId = 0x5751


        // Host settings are stored only when both are given. An empty ip or port 0 leaves the
        // earlier values in place.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The stored token is reset on every init.
        SpManager.token = ""
        SpManager.appid = appid
        BoardCastUtils.registUsbBoard(context)
        reader.open(context)
    }

    override fun initWithFile(context: Context, appid: String, device: File, port: Int, ip: String, port2: Int, initListener: InitListener) {
        ReadCardRegistry.initWithFile(context, appid, device, ip, initListener)
    }

    override fun disconnect() {


    }

    /**
     * With passportMode false, detection accepts ID cards (status 3) and bank cards (status 1).
     */
    override fun startReadCard(context: Context, readCardListener: ReadCardListener) {
        ReadCardRegistry.startReadCard(context, readCardListener)

        listener = readCardListener
        stopped = false
        passportMode = false
        startPolling()
    }

    override fun readWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        ReadCardRegistry.readWithIntent(context, intent, readCardListener)
    }

    /**
     * 读护照：mrz码
     */
    override fun readWithMrzIntent(
        context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener,
    ) {
        ReadCardRegistry.readWithMrzIntent(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        this.listener = readCardListener
        this.documentNumber = documentNumberStr
        this.dateOfBirth = dateOfBirthStr
        this.dateOfExpiry = dateOfExpiryStr
        this.canNumber = ""
        stopped = false
        // Passport mode makes detection ignore ID cards and only select the passport application.
        passportMode = true
        startPolling()
    }

    override fun readWithCanIntent(
        context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener,
    ) {
        ReadCardRegistry.readWithCanIntent(context, intent, canNumber, readCardListener)
        this.listener = readCardListener
        this.documentNumber = ""
        this.dateOfBirth = ""
        this.dateOfExpiry = ""
        this.canNumber = canNumber

        stopped = false
        passportMode = true
        startPolling()
    }

    override fun readNfcTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        ReadCardRegistry.readNfcTag(context, tag, readCardListener)
    }

    /**
     *@param tag 标签
     */
    override fun readNfcTagWithMrz(
        context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener,
    ) {
        ReadCardRegistry.readNfcTagWithMrz(context, tag, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    /**
     *@param tag 标签
     */
    override fun readNfcTagWithCan(
        context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener,
    ) {
        ReadCardRegistry.readNfcTagWithCan(context, tag, canNumber, readCardListener)


    }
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
    /**
     * The running task is not cancelled. The loop exits after its next IDLE poll, and a read
     * already under way finishes with no listener to call. Queued handler messages are dropped.
     */
    override fun readCardStop() {
        listener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Does nothing if stopped, if USB is not enabled, or if an earlier task is still running. Each
     * call handles at most one card.
     */
    private fun startPolling() {
        if (stopped) return
        if (Constant.OPEN_USB) {
            if (pollTask != null && !pollTask!!.isDone) return

            pollTask = executor.submit(Runnable {
                try {
                    sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    // Polls until a card is found. Then it reports find success and read start,
                    // records startTime and dispatches by type.
                    while (true) {
                        val type = detectCardType(this)
                        // The 100 ms pause also runs after a card is detected, so every read
                        // starts at least that late.
                        Thread.sleep(100)
                        if (type == IDLE && !stopped) continue
                        // An empty poll after readCardStop ends the task without reporting
                        // anything.
                        if (type == IDLE) break
                        sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        sendStatus(StatusCode.READCARD_START.code, "")
                        startTime = SystemClock.elapsedRealtime()
                        when (type) {
                            ID_CARD -> readIdCard()
                            MRZ_PASSPORT -> readPassport(this)
                            BANK_CARD -> sendBankInfo()
                        }
                        // After one card the loop ends, and another start call is needed for the
                        // next card.
                        break
                    }
                } catch (e: Exception) {
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
            })
        }

    }

    /**
     * Tied to the main looper, so all listener callbacks run on the main thread in the order they
     * were queued. Every message returns true.
     */
    private val handler = Handler(
        Looper.getMainLooper(),
    ) { msg ->
        when (msg.what) {
            MSG_START_POLLING -> startPolling()

            MSG_READ_BASIC_SUCCESS -> {
                // Chosen by passportMode at the time of delivery, not at the time of the read.
                if (passportMode) {
                    passportData?.let { listener?.onReadPassportSuccess(it) }
                } else {
                    idCardData?.let {
                        // 身份证：先回调基础信息
                        listener?.onReadIDCardSuccess(it)

                        LogUtils.i(
                            "STEPTIME",
                            "" + TurnsUtils.getIDCardShort(it.id) +
                                " \uff0c \u5934\u50cfbitmap\u662f\u5426\u6b63\u5e38\uff1a" + (it.bitmap != null) + "" + it.distime + ""
                        )

                        // The photo step runs only after the basic-info callback has been
                        // delivered.
                        ReadCardUtils.idCardPhoto(it, listener)
                    }
                }
            }

            MSG_READ_IC_SUCCESS -> {
                val data: Bundle = msg.data
                // The key must match whatever sender built this bundle.
                val code = data.getString("icNumber")
                listener?.onReadICCardSuccess(code, StatusCode.CARD_IC.code)
            }

            MSG_SEND_STATUS -> {
                val data = msg.data
                // Keys "code" and "str" match those written in sendStatus.
                val statusCode = data.getInt("code")
                val message = data.getString("str")
                listener?.onReadCardState(statusCode, message)
            }

            else -> Unit
        }
        true
    }

    companion object {
        /**
         * Results of detectCardType. IDLE makes the loop keep polling.
         */
        private const val IDLE = 0
        private const val ID_CARD = 1
        private const val MRZ_PASSPORT = 2
        private const val BANK_CARD = 3

        private const val MSG_START_POLLING = 1001
        private const val MSG_READ_BASIC_SUCCESS = 1002
        private const val MSG_READ_IC_SUCCESS = 1003
        private const val MSG_SEND_STATUS = 1005


        /**
         * Sends the authenticate command and requires byte 9 of the reply to equal 0xF0. The low
         * nibble of byte 10 then gives the status; for example, 0x23 gives 3, which means ID_CARD
         * outside passport mode. A reply that is too short throws, and any exception maps to IDLE,
         * so polling just continues.
         */
        private fun detectCardType(cardReader: SamCardReader): Int {
            try {
                val reader = UsbReader.Holder.get()
                //查询卡片类型
                val resp = reader.exchange(IdCardProtocol.cmdAuthenticate, 64, 500)

                if (resp[9] != 0xF0.toByte()) return IDLE
                val status = resp[10].toInt() and 0x0F
                LogUtils.i(status)
                if (cardReader.passportMode) {
                    // 护照模式：cardType 为 1 或 2 时选择护照应用
                    if (status != 1 && status != 2) return IDLE
                    val appResp = reader.sendRaw(IdCardProtocol.cmdSelectDefaultApp, 500)
                    // The card counts as a passport only if the select reply begins with 0x90
                    // 0x00.
                    if (appResp != null && appResp.size >= 2
                        && appResp[0] == 0x90.toByte()
                        && appResp[1] == 0x00.toByte()
                    ) {

                        return MRZ_PASSPORT
                    }
                    return IDLE
                }

                return when (status) {
                    3 -> ID_CARD
                    1 -> {
                        // 银行卡
                        if (cardReader.pbocUtil.pbocAppSelect() >= 0) BANK_CARD else IDLE
                    }

                    else -> IDLE
                }
            } catch (e: Exception) {
                LogUtils.e("" + e.message)
                return IDLE
            }
        }

        private fun readPassport(cardReader: SamCardReader) {
            // Cache hit: the three MRZ fields match the stored passport, so success is reported
            // with a fresh duration and the card is not read again.
            if (Constant.isOpenLocalCache) {
                cardReader.passportData?.let { cachedPassportData ->
                    if (cachedPassportData.documentNumber == cardReader.documentNumber
                        && cachedPassportData.dateOfBirth == cardReader.dateOfBirth
                        && cachedPassportData.dateOfExpiry == cardReader.dateOfExpiry
                    ) {
                        cachedPassportData.duration = SystemClock.elapsedRealtime() - cardReader.startTime
                        cardReader.sendStatus(
                            StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg
                        )
                        cardReader.handler.sendEmptyMessage(MSG_READ_BASIC_SUCCESS)
                        return
                    }
                }
            }

            cardReader.passportData = null
            // 通过 SAM 读护照
            val samCardService = SAMCardService(SamApduChannel())

            EPassportUtil.setLogCallback(PassportLogCallback())
            // A null context makes !! throw, and the polling loop's catch reports that as a read
            // failure. Results arrive through PassportReadCallback.
            EPassportUtil.startReadTask(
                NSdkObject.contextWeakReference.get()!!, samCardService, cardReader.documentNumber, cardReader.dateOfBirth, cardReader.dateOfExpiry, Constant.isPassportPhoto,
                223, cardReader.canNumber, PassportReadCallback(cardReader),
            )

        }

    }

    /**
     * Used by pbocUtil, with a 300 ms timeout, shorter than the passport channel's.
     */
    override fun transceive(data: ByteArray): ByteArray? {
        return UsbReader.Holder.get().sendRaw(data, 300)
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, minLen: Int): ByteArray? {
        return null
    }

    /**
     * Runs three exchanges in order, each checked at byte 9. A failure appends a step suffix (01
     * card info, 02 photo command, 03 data, 04 parse) so the failing step can be told apart.
     */
    private fun readIdCard() {

        val reader = UsbReader.Holder.get()

        // 2. 找卡
        var resp = reader.exchange(IdCardProtocol.cmdGetCardInfo, 64, 500)
        if (resp[9] != 0x9F.toByte()) {
            sendStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}01")
            return
        }

        // 3. 发送指令
        resp = reader.exchange(IdCardProtocol.cmdGetPhoto, 64, 500)

        if (resp[9] != 0x90.toByte()) {
            sendStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}02")
            return
        }

        // 通知 App：身份证已检测到
        sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)


        // 4. 读取数据

        //判断是否解析指纹信息
        var dataCmd: ByteArray
        // The match is case-sensitive, so a type name containing "finger" in lower case uses the
        // plain command frame.
        if (Constant.decodeImageType.codeTypeName.contains("Finger", ignoreCase = false)) {

            dataCmd = IdCardProtocol.cmdGetFingerprint
        } else {

            dataCmd = IdCardProtocol.buildCommandFrame(byteArrayOf())
        }
        // The data exchange uses much larger arguments than the earlier exchanges.
        resp = UsbReader.Holder.get().exchange(dataCmd, 2500, 2000)
        if (resp[9] == 0x90.toByte()) {
            val cardData = IdCardProtocol.parseIdCard(resp, startTime)
            idCardData = cardData
            // idCardData is stored even when null, so a failed parse also clears the earlier
            // result.
            if (cardData != null) {
                sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                handler.sendEmptyMessage(MSG_READ_BASIC_SUCCESS)
            } else {
                sendStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}04")
            }
        } else {
            sendStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}03")
        }
    }

    /**
     * Callable from any thread. The status reaches the listener via the main-looper queue, so a
     * status sent before a success message is delivered first.
     */
    private fun sendStatus(statusCode: Int, message: String?) {
        LogUtils.i("readcard", "" + message)
        val msg = handler.obtainMessage()
        msg.what = MSG_SEND_STATUS
        val data = Bundle()
        data.putInt("code", statusCode)
        data.putString("str", message)
        msg.data = data
        handler.sendMessage(msg)
    }

    override fun readCardReleaseDestory() {
        // The serial-port flag is cleared here, while the USB flag is left unchanged.
        Constant.OPEN_SERIALPORT = false
        // Interrupts a running poll, and its catch then reports a read failure.
        executor.shutdownNow()
        try {
            if (Constant.OPEN_USB) {
                val usb = UsbReader.Holder.get()
                try {
                    // The interface is released before the connection is closed. Errors are only
                    // printed.
                    if (usb.usbInterface != null)
                        usb.connection?.releaseInterface(usb.usbInterface)
                    usb.connection?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //读取银行卡信息
    private fun sendBankInfo() {
        // The map from pbocCertificateNum is extended with the transaction details before it is
        // serialized to JSON.
        val map = pbocUtil.pbocCertificateNum()
        map["transDetail"] = pbocUtil.pbocGetTransDetail()

        val jsonStr = try {
            JsonUtils.gson.toJson(map)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils",""+e.message)
            ""
        }
        // A failed or blank serialization is reported as a read failure.
        if (jsonStr.isNotBlank()) {
            sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            // Posted after the success status in the same queue, so the listener sees the status
            // first and then the JSON with the bank-card code.
            handler.post(Runnable {
                listener?.onReadICCardSuccess(jsonStr, StatusCode.CARD_BANK.code)
            })

        } else {
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        }
    }

    /** 护照读取结果：成功时保存数据（含耗时）并回调，失败时回调原因 */
    private class PassportReadCallback(private val cardReader: SamCardReader) : EPassportUtil.ReadCallback {
        override fun onSuccess(data: EPassportData) {
            // Measured from startTime, which the polling loop set just before readPassport.
            data.duration = SystemClock.elapsedRealtime() - cardReader.startTime
            cardReader.passportData = data
            cardReader.sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            cardReader.handler.sendEmptyMessage(MSG_READ_BASIC_SUCCESS)
        }

        override fun onFail(reason: String) {
            // The failure reason follows a colon after the standard failure message.
            cardReader.sendStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}:$reason")
        }
    }

    /** 护照 APDU 经 SAM 透传 */
    private class SamApduChannel : SAMCardService.ApduChannel {
        /**
         * Each passport APDU goes straight to the reader with a 500 ms timeout, and a null reply
         * is passed back unchanged.
         */
        override fun transmit(apdu: ByteArray): ByteArray? = UsbReader.Holder.get().sendRaw(apdu, 500)
    }

    private class PassportLogCallback : EPassportUtil.LogCallback {
        override fun log(msg: String) {
            // Routes EPassportUtil's log lines to the "passport" tag.
            LogUtils.i("passport", msg)
        }
    }
}
