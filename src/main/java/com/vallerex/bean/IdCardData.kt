package com.vallerex.bean

import android.graphics.Bitmap

/**
 * 证件信息。构造参数按位置传入（见 IdCardProtocol.parseIdCardFields），外国人证与港澳台证使用 16 位以后的参数。
 */
class IdCardData(
    val address: String?,
    val birthday: String?,
    var dn: String?,
    val endDate: String?,
    val id: String?,
    val image: ByteArray?,
    val issue: String?,
    val remark: String?,
    val name: String?,
    val nation: String?,
    val sex: String?,
    val startDate: String?,
    val type: Int,
    var uuid: String?,
    val typeInfo: String?,
    val engCode: String? = null,
    val chineseName: String? = null,
    val englishName: String? = null,
    val passNum: String? = null,
    val countryCode: String? = null,
    val nationCode: String? = null,
    val cardType: String? = null,
    val sexCode: String? = null,
    val signCount: String? = null,
) {
    var bitmap: Bitmap? = null
    var distime: Long = 0
    var fingerPrint: ByteArray? = null
}
