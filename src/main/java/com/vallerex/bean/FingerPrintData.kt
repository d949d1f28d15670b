package com.vallerex.bean

class FingerPrintData(val position: Byte, val name: String, val data: ByteArray)
