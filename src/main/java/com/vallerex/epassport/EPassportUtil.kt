/*
 * Reads an ePassport chip with jmrtd on a background thread and passes the document number, the
 * dates and an optional face image to a callback. startReadTask starts a plain Thread that calls
 * read, and any Exception goes to onFail, so both callbacks run on that worker thread. read opens
 * a PassportService and authenticates with PACE when a CAN is given, or with BAC built from the
 * three MRZ fields otherwise. It then reads DG1 and, only when needPhoto is set, DG2. logCallback
 * is a single field on the object, so the last setter applies to every read.
 */
package com.vallerex.epassport

import android.content.Context
import com.vallerex.bean.EPassportData
import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

/** 用 jmrtd 读护照芯片：有 CAN 走 PACE，否则用 MRZ 三项走 BAC；读 DG1，needPhoto 时读 DG2 人脸 */
object EPassportUtil {

    interface LogCallback {
        fun log(msg: String)
    }

    interface ReadCallback {
        fun onSuccess(data: EPassportData)
        fun onFail(reason: String)
    }

    private var logCallback: LogCallback? = null

    fun setLogCallback(cb: LogCallback?) {
        logCallback = cb
    }

    fun startReadTask(
        context: Context, cardService: CardService, documentNumber: String, dateOfBirth: String, dateOfExpiry: String,
        needPhoto: Boolean, maxTransceiveLength: Int, can: String, callback: ReadCallback,
    ) {
        Thread {
            try {
                callback.onSuccess(read(cardService, documentNumber, dateOfBirth, dateOfExpiry, needPhoto, maxTransceiveLength, can))
            } catch (e: Exception) {
                logCallback?.log("护照读取失败：$e")
                callback.onFail(e.message ?: e.toString())
            }
        }.start()
    }

    private fun read(
        cardService: CardService, documentNumber: String, dateOfBirth: String, dateOfExpiry: String,
        needPhoto: Boolean, maxLen: Int, can: String,
    ): EPassportData {
        val service = PassportService(cardService, maxLen, maxLen, false, false)
        service.open()
        var paceDone = false
        if (can.isNotEmpty()) {
            val cardAccess = CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS, maxLen))
            // first() throws NoSuchElementException when EF.CardAccess lists no PACEInfo, and the
            // caller reports that through onFail.
            val info = cardAccess.securityInfos.filterIsInstance<PACEInfo>().first()
            logCallback?.log("PACE: ${info.objectIdentifier}")
            service.doPACE(PACEKeySpec.createCANKey(can), info.objectIdentifier, PACEInfo.toParameterSpec(info.parameterId), null)
            paceDone = true
        }
        // The applet is selected after PACE and before BAC; the flag tells jmrtd whether PACE has
        // already run.
        service.sendSelectApplet(paceDone)
        if (!paceDone) {
            logCallback?.log("BAC")
            service.doBAC(BACKey(documentNumber, dateOfBirth, dateOfExpiry))
        }
        val mrz = DG1File(service.getInputStream(PassportService.EF_DG1, maxLen)).mrzInfo
        logCallback?.log("DG1: ${mrz.documentNumber}")
        var photo: ByteArray? = null
        if (needPhoto) {
            // Only the first face image across all FaceInfos is kept; if DG2 holds none, photo
            // stays null.
            val image = DG2File(service.getInputStream(PassportService.EF_DG2, maxLen))
                .faceInfos.flatMap { it.faceImageInfos }.firstOrNull()
            photo = image?.imageInputStream?.readBytes()
        }
        // The number and dates come from the chip's DG1, not from the caller's inputs.
        return EPassportData(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, photo)
    }
}
