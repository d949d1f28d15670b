/*
 * Reads a card over NFC. readCard selects the card application by name and keeps up to the last 13
 * historical bytes as atrNum. It then fills a JSONObject from the EF05 records and reports through
 * ReadCardListener. readCardDetails and readBasicInfo share the same application select, EF05
 * select and record loop: readCardDetails talks to the IsoDep held in activeIsoDep, and
 * readBasicInfo talks to any Transceiver. Each card reply goes through isSuccessResponse, and each
 * record's payload is stored under a key chosen by the reply's first byte.
 */
package app.nfc.socialcard

import android.nfc.tech.IsoDep
import app.sdk.reader.nfc.ApduSender
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.json.JSONException
import org.json.JSONObject

object SocialSecurityCardReader {
    /**
     * Set by readCard and read with !! by readCardDetails, so calling readCardDetails before any
     * readCard throws a NullPointerException.
     */
    @JvmField
    var activeIsoDep: IsoDep? = null

    fun readCard(isoDep: IsoDep, readCardListener: ReadCardListener): Boolean {
        activeIsoDep = isoDep

        // This select alone decides the return value. A failed select returns false without
        // calling the listener, even though the historical bytes are still read below.
        var resp = ApduSender.send(
            isoDep, BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
        )

        // Only Type A cards have historical bytes; without them the ATR is empty.
        val atr = isoDep.historicalBytes ?: ByteArray(0)
        val atrStr: String?

        // 历史字节超过12字节时只取最后13字节
        if (atr.size > 12) {
            // For 15 historical bytes this copies indices 2 to 14. With exactly 13 bytes the range
            // is 0 to 13, so the whole array is kept, and 12 or fewer go to the else branch
            // unchanged.
            val last13 = atr.copyOfRange((atr.size - 13), atr.size)
            atrStr = BytesUtils.bytesToHexString(last13)
        } else {
            atrStr = BytesUtils.bytesToHexString(atr)
        }

        if (isSuccessResponse(resp)) {
            // A selected card with no historical bytes reports READCARD_FAILE, yet the method
            // still returns true.
            if (atrStr.isNullOrEmpty()) {
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } else {
                val json = JSONObject()
                json.put("atrNum", atrStr)
                // Passing false skips EF06. If a select inside fails, readCardDetails returns
                // quietly, and the success callbacks below still fire with whatever keys were set,
                // at least atrNum.
                readCardDetails(json, false)

                readCardListener.onReadCardState(
                    StatusCode.READCARD_SUCCESS.code,
                    StatusCode.READCARD_SUCCESS.msg
                )
                readCardListener.onReadICCardSuccess(
                    json.toString(),
                    StatusCode.CARD_SB.code
                )
            }
            return true
        }
        return false
    }

    /**
     * Selects the application again, then EF05, then sends each EF05 read in array order. A failed
     * select ends the method without an exception and leaves json as it was.
     */
    @Throws(JSONException::class)
    fun readCardDetails(json: JSONObject, should06: Boolean) {
        var resp = ApduSender.send(
            activeIsoDep!!, BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
        )
        if (!isSuccessResponse(resp)) {
            return
        }

        //进入EF05
        resp = ApduSender.send(activeIsoDep!!, BytesUtils.hexStringToBytes("00A4020002EF05"))
        if (!isSuccessResponse(resp)) {
            return
        }

        // Replies are matched by their first byte, not by which command was sent. A first byte of
        // 0x80 or above becomes negative in toInt and matches no branch.
        for (sb05 in ef05Commands) {
            resp = ApduSender.send(activeIsoDep!!, BytesUtils.hexStringToBytes(sb05))
            if (resp != null && isSuccessResponse(resp)) {
                when (resp[0].toInt()) {
                    0x01 -> {
                        // copyOfRange(2, size - 2) drops two leading bytes and the trailing two
                        // status bytes. For example, a 22-byte reply keeps bytes 2 to 19, and a
                        // matching reply shorter than four bytes makes copyOfRange throw.
                        json.put("identifier", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2)))
                    }

                    0x02 -> {
                        json.put("cardType", String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8))
                    }

                    0x03 -> {
                        json.put("canonicalVersion", String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8))
                    }

                    0x05 -> {
                        json.put("startTime", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2)))
                    }

                    0x06 -> {
                        json.put("endTime", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2)))
                    }

                    0x07 -> {
                        json.put("cardNum", String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8))
                    }
                }
            }
        }

        // Only reached when the caller passes true; readCard always passes false.
        if (should06) {
            //进入EF06
            resp = ApduSender.send(activeIsoDep!!, BytesUtils.hexStringToBytes("00A4020002EF06"))
            if (!isSuccessResponse(resp)) {
                return
            }
            //下部分个人信息
            for (sb06 in ef06Commands) {
                resp = ApduSender.send(activeIsoDep!!, BytesUtils.hexStringToBytes(sb06))
                if (resp != null && isSuccessResponse(resp)) {
                    val info = when (resp[0].toInt()) {
                        0x08 ->
                            "社会保障号码：" + String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8)
                        0x09 ->
                            "姓名：" + String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8)
                        0x0A ->
                            "性别：" + String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8)

                        0x0B ->
                            "民族：" + BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2))

                        0x0D ->
                            "出生日期：" + BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2))

                        else -> continue
                    }
                    // 拼接的文本未被使用
                    info.toString()
                }
            }
        }
    }

    /**
     * Runs the same select and EF05 sequence as readCardDetails, but through the given
     * Transceiver, and leaves activeIsoDep untouched. It returns false when either select fails
     * and true otherwise, even if no record matched.
     */
    fun readBasicInfo(json: JSONObject, transceiver: Transceiver): Boolean {
        // An exception anywhere in this block, the selects included, is caught, and the method
        // returns false, whatever keys were put so far.
        try {
            var resp = transceiver.transceive(BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF"))
            if (!isSuccessResponse(resp)) {
                return false
            }

            resp = transceiver.transceive(BytesUtils.hexStringToBytes("00A4020002EF05"))
            if (!isSuccessResponse(resp)) {
                return false
            }

            for (sb05 in ef05Commands) {
                resp = transceiver.transceive(BytesUtils.hexStringToBytes(sb05))
                // A null or failing reply skips that record without ending the loop, so later
                // records are still read.
                if (resp != null && isSuccessResponse(resp)) {
                    when (resp[0].toInt()) {
                        0x01 -> {
                            json.put("identifier", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2)))
                        }

                        0x02 -> {
                            json.put("cardType", String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8))
                        }

                        0x03 -> {
                            json.put("canonicalVersion", String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8))
                        }

                        0x05 -> {
                            json.put("startTime", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2)))
                        }

                        0x06 -> {
                            json.put("endTime", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2)))
                        }

                        0x07 -> {
                            json.put("cardNum", String(resp.copyOfRange(2, resp.size - 2), Charsets.UTF_8))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    fun isSuccessResponse(response: ByteArray?): Boolean {
        if (response == null) return false
        // A reply ending in 90 00 succeeds at once. For example, a reply of 6A 82 fails this test
        // and falls through to the text check below.
        if (response.size >= 2 && response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0x00.toByte()) {
            return true
        }
        // Otherwise the reply still passes if its hex text contains the same byte sequence that
        // ends the application select command.
        val hex = BytesUtils.bytesToHexString(response)
        return hex.contains("0F7378312E73682EC9E7BBE1B1A3D5CF")
    }

    /**
     * As a fun interface it can be passed as a Kotlin lambda from ByteArray to ByteArray?. A null
     * result counts as failure in isSuccessResponse.
     */
    fun interface Transceiver {
        fun transceive(cmd: ByteArray): ByteArray?
    }

    //社保卡06文件中读取基础数据
    @JvmField
    val ef06Commands = arrayOf(
        "00B20A0003",  //性别
        "00B20B0003",  //民族
        "00B20D0006",  //出生日期
        "00B2080014",  //社会保障号码
        "00B2090020"  //姓名
    )

    //社保卡05文件中读取基础数据
    @JvmField
    val ef05Commands = arrayOf(
        "00B2010012",  //证件标识号码
        "00B2020003",  //证件类型
        "00B2030006",  //证件版本号
        "00B2050006",  //启用日期
        "00B2060006",  //过期日期
        "00B207000B"  //证件卡号
    )
}
