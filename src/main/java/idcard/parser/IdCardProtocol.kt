/*
 * Builds the byte frames sent to an identity card reader module, checks the frames it returns, and
 * turns a card read into IdCardData, FingerPrintData records and a SAM id string. Every framed
 * message is a five-byte header (frameHeader or altFrameHeader), a two-byte big-endian length at
 * offsets 5–6, the body, and one XOR checksum byte over the length and body. The length counts
 * everything after the length field, checksum included. Commands are either preset arrays or are
 * built by the buildCommandFrame family. Replies go through isValidFrame and splitResponse, or
 * through parseIdCard, which cuts out text, photo and fingerprint blocks for parseIdCardFields to
 * decode by fixed character positions.
 */
package idcard.parser

import android.graphics.Bitmap
import android.os.SystemClock

import com.vallerex.bean.FingerPrintData
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.NationDeal

/**
 * 二代证协议常量/帧结构/解析工具
 */
object IdCardProtocol {
    /**
     * Start marker of every frame built with buildCommandFrame; isValidFrame also accepts
     * altFrameHeader, and in both cases the length field follows at offsets 5 and 6.
     */
    val frameHeader = byteArrayOf(
        0xAA.toByte(),
        0xAA.toByte(),
        0xAA.toByte(),
        0x96.toByte(),
        0x69.toByte()
    )

    /**
     * Shares its last two bytes with frameHeader, so only the first three bytes tell the two
     * headers apart; buildCommandFrameB and cmdAuthenticateAlt use it.
     */
    val altFrameHeader = byteArrayOf(
        0xCC.toByte(),
        0xCC.toByte(),
        0xCC.toByte(),
        0x96.toByte(),
        0x69.toByte()
    )

    /**
     * Inserted between the length field and the payload by buildCommandFrameWithPrefix, and
     * counted in that frame's length.
     */
    val cmdSelectAppPrefix = byteArrayOf(0xF0.toByte(), 0x43, 0x00)

    /**
     * Preset frames follow the same layout that buildCommandFrame produces: length 00 03 counts
     * two body bytes plus the checksum, and 0x22 is 0x00 xor 0x03 xor 0x20 xor 0x01.
     */
    val cmdGetCardInfo = byteArrayOf(
        0xAA.toByte(),
        0xAA.toByte(),
        0xAA.toByte(),
        0x96.toByte(),
        0x69,
        0x00,
        0x03,
        0x20,
        0x01,
        0x22
    )

    val cmdGetPhoto = byteArrayOf(
        0xAA.toByte(),
        0xAA.toByte(),
        0xAA.toByte(),
        0x96.toByte(),
        0x69,
        0x00,
        0x03,
        0x20,
        0x02,
        0x21
    )

    val cmdGetFingerprint = byteArrayOf(
        0xAA.toByte(),
        0xAA.toByte(),
        0xAA.toByte(),
        0x96.toByte(),
        0x69,
        0x00,
        0x03,
        0x30,
        0x01,
        0x32
    )

    /**
     * The checksum 0x44 is the XOR of 00 05 F0 41 FF 0F; the Alt version swaps in altFrameHeader
     * and ends its body with 0x04 instead of 0x0F, which gives checksum 0x4F.
     */
    val cmdAuthenticate = byteArrayOf(
        0xAA.toByte(),
        0xAA.toByte(),
        0xAA.toByte(),
        0x96.toByte(),
        0x69,
        0x00,
        0x05,
        0xF0.toByte(),
        0x41,
        0xFF.toByte(),
        0x0F.toByte(),
        0x44
    )
    val cmdAuthenticateAlt =
        byteArrayOf(
            0xCC.toByte(),
            0xCC.toByte(),
            0xCC.toByte(),
            0x96.toByte(),
            0x69,
            0x00,
            0x05,
            0xF0.toByte(),
            0x41,
            0xFF.toByte(),
            0x04,
            0x4F
        )

    /**
     * Unlike the other presets this array has no frame header, length field or checksum, so
     * isValidFrame would not accept it as a frame.
     */
    val cmdSelectDefaultApp =
        byteArrayOf(
            0x00,
            0xA4.toByte(),
            0x04,
            0x0C,
            0x07,
            0xA0.toByte(),
            0x00,
            0x00,
            0x02,
            0x47,
            0x10,
            0x01
        )
    /**
     * Computed when the object initialises, giving AA AA AA 96 69 00 03 12 FF EE because
     * 0x00^0x03^0x12^0xFF = 0xEE; it must stay below frameHeader, which buildCommandFrame reads
     * and which is still null until its own initialiser has run.
     */
    val cmdSamInit = buildCommandFrame(byteArrayOf(0x12, 0xFF.toByte()))

    /**
     * Arrays shorter than five bytes are rejected before any indexing.
     */
    fun matchesHeaderA(data: ByteArray): Boolean {
        return data.size >= 5 &&
                frameHeader[0] == data[0] &&
                frameHeader[1] == data[1] &&
                frameHeader[2] == data[2] &&
                frameHeader[3] == data[3] &&
                frameHeader[4] == data[4]
    }

    fun matchesHeaderB(data: ByteArray): Boolean {
        return data.size >= 5 &&
                altFrameHeader[0] == data[0] &&
                altFrameHeader[1] == data[1] &&
                altFrameHeader[2] == data[2] &&
                altFrameHeader[3] == data[3] &&
                altFrameHeader[4] == data[4]
    }

    /**
     * Pads the hex text to four digits so that values below 0x10000 become exactly two big-endian
     * bytes, as the frame length field needs: 3 → "0003" → [0x00, 0x03], 0x1A2 → "01a2" → [0x01,
     * 0xA2].
     */
    fun intToHexBytes(value: Int): ByteArray {
        val hex = Integer.toHexString(value)
        val hexBytes = when {
            value < 0x10 -> "000$hex"
            value < 0x100 -> "00$hex"
            else -> if (hex.length < 4) "0$hex" else hex
        }
        return BytesUtils.hexStringToBytes(hexBytes)
    }

    /**
     * Returns the value as byteCount little-endian bytes: 0x1234 with byteCount 3 pads to "001234"
     * and reverses to [0x34, 0x12, 0x00]; padding only lengthens, so a value needing more bytes
     * than byteCount is not cut down.
     */
    fun intToFixedBytes(value: Int, byteCount: Int): ByteArray {
        var hex = Integer.toHexString(value)
        val targetLength = byteCount * 2
        if (hex.length < targetLength) {
            hex = hex.padStart(targetLength, '0')
        }
        return BytesUtils.hexStringToBytes(hex).reversedArray()
    }

    /**
     * The length counts the payload plus the one checksum byte, but not the header or the length
     * field itself; the checksum covers the length field and payload, which is the span
     * isValidFrame recomputes from offset 5.
     */
    fun buildCommandFrame(payload: ByteArray): ByteArray {
        val length = intToHexBytes(payload.size + 1)
        val body = length + payload
        return frameHeader + body + computeChecksum(body)
    }

    fun buildCommandFrameB(payload: ByteArray): ByteArray {
        val length = intToHexBytes(payload.size + 1)
        val body = length + payload
        return altFrameHeader + body + computeChecksum(body)
    }

    /**
     * The prefix is counted in the length: a 2-byte payload gives length 2 + 3 + 1 = 6 and the
     * body 00 06 F0 43 00 p0 p1.
     */
    fun buildCommandFrameWithPrefix(payload: ByteArray): ByteArray {
        val length = intToHexBytes(payload.size + cmdSelectAppPrefix.size + 1)
        val body = length + cmdSelectAppPrefix + payload
        return frameHeader + body + computeChecksum(body)
    }

    /**
     * Plain XOR over all bytes, so byte order does not change the result; an empty array yields
     * 0x00.
     */
    fun computeChecksum(payload: ByteArray): Byte {
        if (payload.isEmpty()) return 0x00
        var checksum = payload[0]
        for (i in 1 until payload.size) {
            checksum = (checksum.toInt() xor payload[i].toInt()).toByte()
        }
        return checksum
    }

    /**
     * 解析二代证字节数据
     * @param data 二代证返回的一串字节数据
     */
    fun parseIdCard(data: ByteArray, startTime: Long): IdCardData? {
        try {
            // Big-endian length from offsets 5 and 6; masking the shifted high byte with 0xffff
            // and the low byte with 0xff keeps sign-extended bytes such as 0x80 from making the
            // sum negative.
            val dataL = ((data[5].toInt() shl 8) and 0xffff) + (data[6].toInt() and 0xff)
            // data.size - 7 is the number of bytes after the length field, so a buffer holding
            // more than dataL declares is rejected, while a shorter buffer is not rejected here.
            if (dataL < data.size - frameHeader.size - 2) {
                return null
            }
            // Offsets 7–9 come before these fields; the text length sits at 10–11 and the photo
            // length at 12–13, both big-endian.
            val textLength =
                ((data[10].toInt() shl 8) and 0xffff) + (data[11].toInt() and 0xff) //文字长度
            val photoLength =
                ((data[12].toInt() shl 8) and 0xffff) + (data[13].toInt() and 0xff) //照片长度
            // dataL covers the three bytes at 7–9, the four bytes of the two length fields, text,
            // photo and the checksum, so without fingerprints the remainder is 1 and with them it
            // is a 2-byte length plus data plus checksum, at least 3; e.g. text 256, photo 1024,
            // dataL 1288 leaves 1, so no fingerprint block.
            val dataFingerLength =
                dataL - textLength - photoLength - 3 - 4 // 剩余长度小于3时没有指纹
            val isHasFinger = dataFingerLength >= 3
            var fingerlengths = 0
            var pucCHMsg: ByteArray
            // With fingerprints present their length takes offsets 14–15 and the text moves from
            // 14 to 16; a failed slice yields an empty array, so the other blocks are still read.
            try {
                pucCHMsg = if (isHasFinger) {
                    fingerlengths =
                        ((data[14].toInt() shl 8) and 0xffff) + (data[15].toInt() and 0xff)
                    BytesUtils.subBytesByCount(data, 16, textLength)
                } else {
                    fingerlengths = 0
                    BytesUtils.subBytesByCount(data, 14, textLength)
                }
            } catch (ex: Exception) {
                pucCHMsg = byteArrayOf()
            }

            var pucPHMsg: ByteArray
            try {
                // The photo follows the text directly, so its start is the text start plus
                // textLength.
                pucPHMsg = if (isHasFinger) {
                    BytesUtils.subBytesByCount(data, 16 + textLength, photoLength)
                } else {
                    BytesUtils.subBytesByCount(data, 14 + textLength, photoLength)
                }
            } catch (ex: Exception) {
                pucPHMsg = byteArrayOf()
            }


            // 取出指纹信息
            var pucFPMsg: ByteArray
            try {
                // Offset 16 is right here because fingerlengths stays 0 unless the layout with the
                // fingerprint length field was chosen.
                pucFPMsg = if (fingerlengths > 0) {
                    BytesUtils.subBytesByCount(
                        data,
                        16 + textLength + photoLength,
                        fingerlengths
                    )
                } else {
                    byteArrayOf()
                }
            } catch (ex: Exception) {
                pucFPMsg = byteArrayOf()
            }

            return parseIdCardFields(pucCHMsg, pucPHMsg, pucFPMsg, startTime)
        } catch (e: Exception) {
            LogUtils.e("readcard", "------------读取卡片失败：${e.message}")
        }

        return null
    }


    /**
     * Decodes the text block as UTF-16LE, so every substring index below counts two-byte
     * characters, and the character at index 124 selects the field layout and card type code;
     * startTime must come from SystemClock.elapsedRealtime(), because distime is the difference
     * from it in milliseconds.
     */
    fun parseIdCardFields(
        pucCHMsg: ByteArray,
        pucPHMsg: ByteArray,
        pucFPMsg: ByteArray,
        startTime: Long
    ): IdCardData? {
        // Photo decoding errors are swallowed, and the record is still built with a null bitmap.
        var bitmap: Bitmap? = null
        try {
            bitmap = ImageUtil.getBitmap(pucPHMsg)
        } catch (e: Exception) {
        }

        try {
            val sectorResult = String(pucCHMsg, Charsets.UTF_16LE)

            // Text shorter than 125 characters makes substring throw; the outer catch then logs
            // the error and returns null.
            val typeInfoStr = sectorResult.substring(124, 125).trim()
            var idCardData: IdCardData? = null
            // A marker outside the listed ones reaches the empty else branch, so idCardData stays
            // null, the method returns null and any fingerprint block is dropped.
            when (typeInfoStr) {
                "J" -> {
                    val name = sectorResult.substring(0, 0 + 15).trim()     //姓名
                    val sexStr = sectorResult.substring(15, 15 + 1).trim()   //性别
                    // Only "1" maps to 男; any other value, a blank field included, maps to 女.
                    val sex = if (sexStr == "1") "男" else "女"
                    var nation = ""
                    // A non-numeric nation field leaves nation as "" instead of failing the whole
                    // record.
                    try {
                        nation =
                            NationDeal.decodeNation(
                                sectorResult.substring(
                                    16,
                                    16 + 2
                                ).trim().toInt()
                            ) //民族
                    } catch (ex: Exception) {
                    }

                    val born =
                        sectorResult.substring(18, 18 + 8).trim()  //出生日期

                    val address =
                        sectorResult.substring(26, 26 + 35).trim()  //住址
                    val num =
                        sectorResult.substring(61, 61 + 18).trim()      //身份证号码
                    val authority =
                        sectorResult.substring(79, 79 + 15).trim()    // 签发机关
                    val expireStart =
                        sectorResult.substring(94, 94 + 8).trim()  //有效期限开始时间
                    val expireEnd =
                        sectorResult.substring(102, 102 + 8).trim()  //有效期限结束时间

                    // The "J" layout shares offsets 0–110 with the "0" layout and adds a
                    // 9-character field at 110 and a 2-character field at 119.
                    val sexCode =
                        sectorResult.substring(110, 110 + 9).trim()  //性别代码

                    val signTime =
                        sectorResult.substring(119, 119 + 2).trim()  //签发次数
                    val foreignType = StatusCode.CARD_IDCARD_GAT.code

                    // Constructor arguments are positional and each branch fills the slots in its
                    // own order, so any change to IdCardData's parameter list has to be matched in
                    // all four branches.
                    idCardData = IdCardData(
                        address,
                        born,
                        "",
                        expireEnd,
                        num,
                        pucPHMsg,
                        authority,
                        "",
                        name,
                        nation,
                        sex,
                        expireStart,
                        foreignType,
                        "",
                        typeInfoStr,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        sexCode,
                        signTime
                    )
                    idCardData.bitmap = bitmap
                    idCardData.distime = SystemClock.elapsedRealtime() - startTime
                }
                "I" -> {
                    // In the "I" layout the address comes first and runs 60 characters, and the
                    // name, dates and numbers follow at offsets that differ from the other
                    // layouts.
                    val address =
                        sectorResult.substring(0, 0 + 60).trim()  //住址
                    val sexStr =
                        sectorResult.substring(60, 60 + 1).trim()   //性别
                    val sex = if (sexStr == "1") "男" else "女"
                    val name2 = sectorResult.substring(61, 61 + 15).trim()  //中文姓名
                    val cardCountry =
                        sectorResult.substring(76, 76 + 3).trim()
                    val expireStart =
                        sectorResult.substring(79, 79 + 15).trim()  //有效期限开始时间
                    val expireEnd =
                        sectorResult.substring(94, 94 + 8).trim()  //有效期限结束时间
                    val born =
                        sectorResult.substring(102, 102 + 8).trim()    //出生日期

                    val cardNum =
                        sectorResult.substring(110, 110 + 8).trim()

                    val cardType =
                        sectorResult.substring(118, 118 + 2).trim()    //证件类型
                    // This field ends at 124, right before the type marker character.
                    val headVer =
                        sectorResult.substring(120, 120 + 4).trim()

                    val foreignType = StatusCode.CARD_IDCARD_FOREIGN_OLD.code

                    idCardData = IdCardData(
                        null,
                        cardNum,
                        null,
                        born,
                        name2,
                        pucPHMsg,
                        headVer,
                        null,
                        null,
                        null,
                        sex,
                        expireEnd,
                        foreignType,
                        null,
                        typeInfoStr,
                        null,
                        expireStart,
                        address,
                        null,
                        cardCountry,
                        null,
                        cardType
                    )
                    idCardData.bitmap = bitmap
                    idCardData.distime = SystemClock.elapsedRealtime() - startTime
                }

                "Y" -> {
                    val name = sectorResult.substring(0, 0 + 15).trim()      //姓名
                    val sexStr = sectorResult.substring(15, 15 + 1).trim()    //性别
                    val sex = if (sexStr == "1") "男" else "女"
                    // Here the nation stays a numeric code (0 when unparsable) and is passed on as
                    // its decimal string, not decoded through NationDeal as in the "J" and "0"
                    // branches.
                    var nation = 0
                    try {
                        nation =
                            sectorResult.substring(16, 16 + 2).trim().toInt() //民族
                    } catch (ex: Exception) {
                    }

                    val born =
                        sectorResult.substring(18, 18 + 8).trim()   //出生日期

                    val address =
                        sectorResult.substring(26, 26 + 35).trim()  //住址
                    val num =
                        sectorResult.substring(61, 61 + 18).trim()
                    val expireStart =
                        sectorResult.substring(94, 94 + 8).trim()     //有效期限开始时间
                    val expireEnd =
                        sectorResult.substring(102, 102 + 8).trim()
                    val passcheckNum =
                        sectorResult.substring(110, 110 + 11).trim()


                    val typeCode =
                        sectorResult.substring(121, 121 + 3).trim()

                    // This field lies past the type marker at 124, so a "Y" text must hold at
                    // least 128 characters or the record fails and null is returned.
                    val engCode =
                        sectorResult.substring(125, 125 + 3).trim()
                    val foreignType = StatusCode.CARD_IDCARD_FOREIGN.code

                    idCardData = IdCardData(
                        null,
                        born,
                        null,
                        expireEnd,
                        num,
                        pucPHMsg,
                        null,
                        null,
                        null,
                        null,
                        sex,
                        expireStart,
                        foreignType,
                        null,
                        typeInfoStr,
                        engCode,
                        name,
                        address,
                        passcheckNum,
                        typeCode,
                        nation.toString()
                    )
                    idCardData.bitmap = bitmap
                    idCardData.distime = SystemClock.elapsedRealtime() - startTime
                }


                "0", "" -> {
                    // A "0" or blank marker uses the same leading offsets as "J", reads fields
                    // only up to offset 110, and uses the shorter IdCardData constructor.
                    val name = sectorResult.substring(0, 0 + 15).trim()      //姓名
                    val sexStr = sectorResult.substring(15, 15 + 1).trim()    //性别
                    val sex = if (sexStr == "1") "男" else "女"
                    var nation = ""
                    try {
                        nation =
                            NationDeal.decodeNation(
                                sectorResult.substring(
                                    16,
                                    16 + 2
                                ).trim().toInt()
                            ) //民族
                    } catch (ex: Exception) {
                    }

                    val born =
                        sectorResult.substring(18, 18 + 8).trim()   //出生日期

                    val address =
                        sectorResult.substring(26, 26 + 35).trim()  //住址
                    val num =
                        sectorResult.substring(61, 61 + 18).trim()      //身份证号码
                    val authority =
                        sectorResult.substring(79, 79 + 15).trim()      //签发机关
                    val expireStart =
                        sectorResult.substring(94, 94 + 8).trim()     //有效期限开始时间
                    val expireEnd =
                        sectorResult.substring(102, 102 + 8).trim()   //有效期限结束时间
                    val foreignType = StatusCode.CARD_IDCARD.code
                    idCardData = IdCardData(
                        address,
                        born,
                        "",
                        expireEnd,
                        num,
                        pucPHMsg,
                        authority,
                        "",
                        name,
                        nation,
                        sex,
                        expireStart,
                        foreignType,
                        "",
                        typeInfoStr
                    )
                    idCardData.bitmap = bitmap
                    idCardData.distime = SystemClock.elapsedRealtime() - startTime
                }
                else -> {

                }
            }
            // Fingerprint bytes are attached only when a record was built and the block is
            // non-empty.
            if (pucFPMsg.isNotEmpty()) {
                idCardData?.let {
                    it.fingerPrint = pucFPMsg
                }
            }
            return idCardData
        } catch (e: Exception) {
            LogUtils.e("readcard", "------------读取卡片失败：${e.message}")
        }
        return null
    }

    /**
     * Returns "" for any unlisted code, and parseFingerprints relies on that empty name to drop
     * the record.
     */
    fun fingerPositionName(b: Byte): String {
        return when (b.toInt()) {
            0x0B -> "右手拇指"
            0x0C -> "右手食指"
            0x0D -> "右手中指"
            0x0E -> "右手环指"
            0x0F -> "右手小指"
            0x10 -> "左手拇指"
            0x11 -> "左手食指"
            0x12 -> "左手中指"
            0x13 -> "左手环指"
            0x14 -> "左手小指"
            0x61 -> "右手不确定指位"
            0x62 -> "左手不确定指位"
            0x63 -> "其他不确定指位"
            else -> ""
        }
    }

    /**
     * Needs more than 26 bytes, 0x90 at offset 9 and a frame that passes isValidFrame; any other
     * input, or an exception on the way, returns "".
     */
    fun readSamId(samSNResult: ByteArray): String {
        try {
            if (samSNResult.size > 26 && samSNResult[9] == 0x90.toByte() && isValidFrame(
                    samSNResult
                )
            ) {
                // 每段数字左侧补0到固定长度后依次拼接
                var id = samSNResult[10].toString(10).padStart(2, '0')
                id += samSNResult[12].toString(10).padStart(2, '0')
                // Each four-byte group is reversed to read little-endian and parsed as hex into a
                // Long, which keeps it unsigned: 01 00 00 00 → "00000001" → 1 → "00000001" after
                // padding.
                val firstNumber =
                    BytesUtils.bytesToHexString(samSNResult.copyOfRange(14, 18).reversedArray())
                        .toLong(16).toString(10)
                id += firstNumber.padStart(8, '0')
                val secondNumber =
                    BytesUtils.bytesToHexString(samSNResult.copyOfRange(18, 22).reversedArray())
                        .toLong(16).toString(10)
                // padStart never truncates, so the last two groups always fit their 10 digits (at
                // most 4294967295), while the first group can exceed 8 digits and make the id
                // longer than 32 characters.
                id += secondNumber.padStart(10, '0')
                val thirdNumber =
                    BytesUtils.bytesToHexString(samSNResult.copyOfRange(22, 26).reversedArray())
                        .toLong(16).toString(10)
                id += thirdNumber.padStart(10, '0')
                return id
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * Splits the fingerprint block into fixed-size records and keeps those that carry a known
     * finger position; empty or odd-sized input gives an empty list.
     */
    fun parseFingerprints(data: ByteArray): List<FingerPrintData> {
        val card = ArrayList<FingerPrintData>()
        try {
            // Size 7 is tested first, so a length divisible by both, such as 3584, is split into
            // 7-byte records; 1024 bytes (1024 % 7 = 2) gives two 512-byte records.
            if (data.isNotEmpty() && (data.size % 7 == 0 || data.size % 512 == 0)) {
                val loopCount = if (data.size % 7 == 0) 7 else 512
                for (i in 0 until data.size / loopCount) {
                    val fpData =
                        data.copyOfRange(loopCount * i, (i + 1) * loopCount)
                    // A record is kept only if byte 0 is 0x43 and byte 4 is 0x01; byte 5 then
                    // gives the finger position, and the whole record is stored with it.
                    if (fpData[0] == 0x43.toByte() && fpData[4] == 0x01.toByte()) {
                        val name = fingerPositionName(fpData[5])
                        if (name.isNotEmpty()) {
                            card.add(FingerPrintData(fpData[5], name, fpData))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are printed, and the records collected so far are still returned.
            e.printStackTrace()
        }
        return card
    }
    /**
     * Returns the three bytes at offsets 7–9 and the payload between them and the checksum, or
     * null for a frame that fails isValidFrame, is too short or throws.
     */
    fun splitResponse(data: ByteArray): Pair<ByteArray, ByteArray>? {
        return try {
            if (!isValidFrame(data)) return null
            val dataL = ((data[5].toInt() shl 8) and 0xffff) + (data[6].toInt() and 0xff)
            // A length under 4 cannot hold the three leading bytes plus the checksum.
            if (dataL < 4) return null
            val payloadStart = 7
            // payloadEnd is one past the checksum at dataL + 6, so the payload runs from offset 10
            // up to the checksum: dataL 4 gives an empty payload, dataL 6 gives bytes 10–11.
            val payloadEnd = dataL + 7
            val statusCode = data.copyOfRange(payloadStart, payloadStart + 3)
            val payload = if (payloadEnd - 1 > payloadStart + 3) {
                data.copyOfRange(payloadStart + 3, payloadEnd - 1)
            } else {
                ByteArray(0)
            }
            Pair(statusCode, payload)
        } catch (e: Exception) {
            null
        }
    }
    fun isValidFrame(data: ByteArray): Boolean {
        // Anything under 10 bytes is rejected before the header and length are read.
        if (data.size < frameHeader.size + 5) {
            return false
        }
        if (!matchesHeaderA(data) && !matchesHeaderB(data)) {
            return false
        }
        val dataL = ((data[5].toInt() shl 8) and 0xffff) + (data[6].toInt() and 0xff)
        // Bytes past expectedSize are ignored, so a buffer holding a frame plus trailing data
        // still passes.
        val expectedSize = dataL + 7
        if (data.size < expectedSize) {
            return false
        }
        // For cmdGetCardInfo, dataL 3 gives expectedSize 10, and the checksum 0x22 at index 9
        // equals the XOR of bytes 5–8.
        val checksum = data[expectedSize - 1]
        val subData = data.copyOfRange(frameHeader.size, expectedSize - 1)
        val xor = computeChecksum(subData)
        return checksum == xor
    }
}
