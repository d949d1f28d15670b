/*
 * Converts between byte arrays and hex text. hexStringToBytes reads two characters per byte and
 * drops an odd trailing character; for example, "ABC" gives the single byte 0xAB.
 */
package com.vallerex.utils

object BytesUtils {
    /** 大写十六进制字符串 */
    fun bytesToHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

    fun hexStringToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** 从 start 起取 count 个字节，越界时抛出异常 */
    fun subBytesByCount(data: ByteArray, start: Int, count: Int): ByteArray = data.copyOfRange(start, start + count)
}
