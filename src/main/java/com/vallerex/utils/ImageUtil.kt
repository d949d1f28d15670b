/*
 * Decodes encoded image bytes into a Bitmap with BitmapFactory.
 */
package com.vallerex.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object ImageUtil {
    /** 无法解码的格式返回 null */
    fun getBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
