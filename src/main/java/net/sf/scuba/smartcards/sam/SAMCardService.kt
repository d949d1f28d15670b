/*
 * Adapts a raw byte channel to scuba's CardService so that jmrtd can talk through a SAM reader.
 * open and close only flip a flag. transmit sends the command bytes and wraps the reply, and it
 * throws CardServiceException when the channel returns null or fewer than two bytes. There is no
 * ATR, and no exception counts as a lost connection.
 */
package net.sf.scuba.smartcards.sam

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

/** 经 SAM 透传通道收发 APDU 的 CardService */
class SAMCardService(private val channel: ApduChannel) : CardService() {

    interface ApduChannel {
        fun transmit(apdu: ByteArray): ByteArray?
    }

    private var opened = false

    override fun open() {
        opened = true
    }

    override fun isOpen(): Boolean = opened

    override fun transmit(command: CommandAPDU): ResponseAPDU {
        val resp = channel.transmit(command.bytes)
        if (resp == null || resp.size < 2) throw CardServiceException("SAM透传无应答")
        return ResponseAPDU(resp)
    }

    override fun getATR(): ByteArray? = null

    override fun close() {
        opened = false
    }

    override fun isConnectionLost(e: Exception): Boolean = false
}
