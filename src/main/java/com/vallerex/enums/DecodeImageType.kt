package com.vallerex.enums

/** 照片解码方式；codeTypeName 含 "Finger" 时同时解析指纹 */
enum class DecodeImageType(val codeTypeName: String) {
    LOCAL_DECODE_FINGER("LocalDecodeFinger"),
}
