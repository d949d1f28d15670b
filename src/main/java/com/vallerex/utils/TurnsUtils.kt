/*
 * Masks an id for logs; for example, 18 characters become the first 4, ten asterisks and the last
 * 4.
 */
package com.vallerex.utils

object TurnsUtils {
    /** 日志用的脱敏证件号：只留前 4 位和后 4 位 */
    fun getIDCardShort(id: String?): String {
        if (id == null || id.length <= 8) return id.orEmpty()
        return id.take(4) + "*".repeat(id.length - 8) + id.takeLast(4)
    }
}
