/*
 * Holds the state of one authentication flow in a process-wide singleton: ID card last four
 * digits, phone, order, attachments, NFC card data, and local path plus cloud URL pairs for the
 * front and back photos, signature and video. The fields are plain mutable vars with no locking,
 * and reset returns them all to their defaults.
 */
package com.cyrelio.auth.data.session

import android.graphics.Bitmap

import com.cyrelio.auth.data.AttachmentItem
import com.cyrelio.auth.data.NfcCardInfo
import com.cyrelio.auth.data.OrderInfo

object AuthSession {
    var idCardLast4: String = ""
    var phone: String = ""
    var orderInfo: OrderInfo? = null
    var attachments: List<AttachmentItem> = emptyList()
    var nfcCardInfo: NfcCardInfo? = null
    var frontPhotoPath: String? = null
    var frontPhotoUrl: String? = null
    var backPhotoPath: String? = null
    var backPhotoUrl: String? = null
    var signaturePath: String? = null
    var signatureUrl: String? = null
    var videoPath: String? = null
    var videoUrl: String? = null   // 视频云地址
    var hasRecharged: Boolean = false   // 流程中是否成功充值过

    /**
     * 流程结束后统一清理：释放 NFC 头像 Bitmap，清空所有敏感/临时字段。
     */
    fun reset() {
        idCardLast4 = ""
        phone = ""
        orderInfo = null
        attachments = emptyList()
        // 及时回收 NFC 头像 Bitmap
        nfcCardInfo?.photo?.let { it.recycleSafely() }
        nfcCardInfo = null
        frontPhotoPath = null
        frontPhotoUrl = null
        backPhotoPath = null
        backPhotoUrl = null
        signaturePath = null
        signatureUrl = null
        videoPath = null
        videoUrl = null
        hasRecharged = false
    }

    private fun Bitmap.recycleSafely() {
        if (!isRecycled) recycle()
    }
}
