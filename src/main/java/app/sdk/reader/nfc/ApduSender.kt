package app.sdk.reader.nfc

import android.nfc.tech.IsoDep

object ApduSender {
    /** 卡片的应答；transceive 失败时为 null */
    fun send(isoDep: IsoDep, apdu: ByteArray): ByteArray? = try {
        isoDep.transceive(apdu)
    } catch (e: Exception) {
        null
    }
}
