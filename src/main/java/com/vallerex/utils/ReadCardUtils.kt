/*
 * Draws the front and back of a resident ID card as bitmaps from the read data and passes both to
 * the listener. face makes each white canvas and black 30 px text paint, then the caller's lambda
 * lays out the text and portrait.
 */
package com.vallerex.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.vallerex.bean.IdCardData
import com.vallerex.listener.ReadCardListener

object ReadCardUtils {
    /** ReadSettingBuilder.buildNeedIdCardPhoto */
    var needIdCardPhoto = false

    /** 需要时按证件信息和头像绘制身份证正反面，交给 onReadIDCardPhoto */
    fun idCardPhoto(data: IdCardData, listener: ReadCardListener?) {
        if (!needIdCardPhoto || listener == null) return
        val front = face { canvas, paint ->
            val lines = listOf("姓名  ${data.name}", "性别  ${data.sex}    民族  ${data.nation}", "出生  ${data.birthday}") +
                "住址  ${data.address.orEmpty()}".chunked(16)
            // Line i is drawn at y = 80 + 60i; with the address wrapped to three lines, the six
            // lines end at y 380, above the id number at 490.
            lines.forEachIndexed { i, s -> canvas.drawText(s, 40f, 80f + i * 60, paint) }
            canvas.drawText("公民身份号码  ${data.id}", 40f, 490f, paint)
            // The portrait is scaled into a 210×260 box at the right; without a portrait the box
            // stays blank.
            data.bitmap?.let { canvas.drawBitmap(it, null, Rect(610, 60, 820, 320), null) }
        }
        val back = face { canvas, paint ->
            canvas.drawText("中华人民共和国", 320f, 120f, paint)
            canvas.drawText("居民身份证", 350f, 200f, paint)
            canvas.drawText("签发机关  ${data.issue}", 120f, 400f, paint)
            canvas.drawText("有效期限  ${data.startDate}-${data.endDate}", 120f, 470f, paint)
        }
        listener.onReadIDCardPhoto(front, back)
    }

    private fun face(draw: (Canvas, Paint) -> Unit): Bitmap {
        // 856×540 keeps the proportions of an ID-1 card.
        val bitmap = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        draw(canvas, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 30f; color = Color.BLACK })
        return bitmap
    }
}
