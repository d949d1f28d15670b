package com.vallerex.constants

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType

object Constant {
    var READCARD_TYPE = ReadCardType.NFC
    var SOCKETIP = ""
    var PORT = 0
    var SNH = ""
    var OPEN_USB = false
    var OPEN_SERIALPORT = false
    var isOpenLocalCache = false
    var isPassportPhoto = false
    var decodeImageType = DecodeImageType.LOCAL_DECODE_FINGER
}
