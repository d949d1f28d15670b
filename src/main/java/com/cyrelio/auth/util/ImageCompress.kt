/*
 * Takes an image file or a Bitmap, shrinks it so its longer side fits maxEdge, and encodes it as
 * JPEG bytes. toBase64 can then turn those bytes into a single-line string. Both compressJpeg
 * overloads share scaleToMaxEdge, and only the path overload can return null, when decoding fails.
 */
package com.cyrelio.auth.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import kotlin.math.max

/** 客户端图片压缩：按最长边缩放后压成 JPEG，可转 Base64（NO_WRAP）。 */
object ImageCompress {

    fun decodeFile(path: String): Bitmap? = try {
        FileInputStream(File(path)).use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    }

    fun scaleToMaxEdge(src: Bitmap, maxEdge: Int): Bitmap {
        val w = src.width
        val h = src.height
        val longEdge = max(w, h)
        if (longEdge <= maxEdge) return src
        // The scale keeps the aspect ratio and truncates. A 4000x3000 bitmap with maxEdge 1280
        // gets scale 0.32 and becomes 1280x960, while smaller bitmaps are returned as the same
        // object.
        val scale = maxEdge.toFloat() / longEdge
        return Bitmap.createScaledBitmap(src, (w * scale).toInt(), (h * scale).toInt(), true)
    }

    /**
     * 压缩 JPEG 到指定 [maxEdge]/[quality]，返回 bytes；文件无法解码时返回 null。
     */
    fun compressJpeg(path: String, maxEdge: Int, quality: Int): ByteArray? {
        val bmp = decodeFile(path) ?: return null
        val scaled = scaleToMaxEdge(bmp, maxEdge)
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.toByteArray()
        }
    }

    fun compressJpeg(src: Bitmap, maxEdge: Int, quality: Int): ByteArray {
        val scaled = scaleToMaxEdge(src, maxEdge)
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.toByteArray()
        }
    }

    fun toBase64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)
}
