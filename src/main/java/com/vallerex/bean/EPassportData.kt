package com.vallerex.bean

/** 护照芯片数据：DG1 的 MRZ 信息，needPhoto 时 DG2 的人脸图像 */
class EPassportData(
    val documentNumber: String,
    val dateOfBirth: String,
    val dateOfExpiry: String,
    val photo: ByteArray?,
) {
    var duration: Long = 0
}
