/*
 * Collects reader options in a fluent chain and builds a ReadCardOutMethod around an NFC or SAM
 * reader. Some setters write global state at once: LogUtils, Constant and
 * ReadCardUtils.needIdCardPhoto. Those settings take effect even if buildCreate is never called,
 * and they apply to every reader. The remaining options are held in this instance until
 * buildCreate reads them.
 */
package com.vallerex.readcard

import android.content.Context
import app.reader.nfc.NfcCardReader
import app.reader.usb.SamCardReader
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

class ReadSettingBuilder(private val context: Context) {
    private var openSound = false
    private var appId = ""
    private var appKey = ""
    private var appSecret = ""
    private var ip = ""
    private var port = 0
    private var readCardType = ReadCardType.NFC
    /**
     * Defaults are an NFC reader, repeat results on, sound off, empty credentials and port 0.
     */
    private var resultRepeatIdCard = true

    fun buildOpenSound(open: Boolean) = apply { openSound = open }

    /**
     * An empty path keeps LogUtils' current log path.
     */
    fun buildOpenLog(open: Boolean, path: String) = apply {
        LogUtils.isLogToFile(open, context)
        if (path.isNotEmpty()) LogUtils.setLogPath(path)
    }

    fun buildOpenLocalCache(open: Boolean) = apply { Constant.isOpenLocalCache = open }

    /**
     * appId goes to reader init; appKey and appSecret reach only the NFC reader.
     */
    fun buildAppId(appId: String, appKey: String, appSecret: String) = apply {
        this.appId = appId
        this.appKey = appKey
        this.appSecret = appSecret
    }

    fun buildIpAndPort(ip: String, port: Int) = apply {
        this.ip = ip
        this.port = port
    }

    fun buildReadCardType(type: ReadCardType) = apply { readCardType = type }

    fun buildDecodeImageType(type: DecodeImageType) = apply { Constant.decodeImageType = type }

    fun buildResultRepeatIdCard(repeat: Boolean) = apply { resultRepeatIdCard = repeat }

    fun buildNeedIdCardPhoto(need: Boolean) = apply { ReadCardUtils.needIdCardPhoto = need }

    fun buildNeedPassportPhoto(need: Boolean) = apply { Constant.isPassportPhoto = need }

    fun buildCreate(): ReadCardOutMethod {
        // The SAM reader is built without arguments, so the key, secret, sound and repeat settings
        // do not reach it.
        val reader = when (readCardType) {
            ReadCardType.NFC -> NfcCardReader(appKey, appSecret, openSound, resultRepeatIdCard)
            ReadCardType.SAM_USB_Multid -> SamCardReader()
        }
        return ReadCardOutMethod(context, reader, appId, ip, port)
    }
}
