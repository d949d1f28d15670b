package com.cyrelio.auth.data

import android.graphics.Bitmap

/**
 * NFC读取的二代证信息
 */
data class NfcCardInfo(
    val name: String,             // 姓名
    val sex: String,              // 性别
    val nation: String,           // 民族名
    val nationCode: String,        // 民族代码
    val birthday: String,          // 出生日期
    val address: String,           // 住址
    val cardNum: String,           // 身份证号
    val authority: String,         // 签发机关
    val effectDate: String,        // 有效期开始
    val expireDate: String,        // 有效期结束
    val dn: String,                // 证书DN
    val serverNfcBase64: String,   // 服务端NFC数据 (BASE64)
    val photo: Bitmap?,            // 照片
    val fingerPrint: ByteArray? = null, // 指纹
    val rawImage: ByteArray? = null     // 原始照片数据
) {
    /**
     * 判断信息是否完整（有 address 和 name）
     * address.length > 0 && name.length > 0 时才是完整信息
     */
    val isComplete: Boolean
        get() = address.isNotEmpty() && name.isNotEmpty()
}
