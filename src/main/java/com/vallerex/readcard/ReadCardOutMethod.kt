/*
 * Forwards each operation to the CardReader that ReadSettingBuilder picked. init receives the
 * stored context, app id, ip and port; a read receives the context, the caller's intent and the
 * listener; stop and release pass straight through.
 */
package com.vallerex.readcard

import android.content.Context
import android.content.Intent
import app.reader.sdk.CardReader
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener

/** 交给所选读卡器执行 */
class ReadCardOutMethod(
    private val context: Context,
    private val cardReader: CardReader,
    private val appId: String,
    private val ip: String,
    private val port: Int,
) {
    fun readCardInit(initListener: InitListener) = cardReader.init(context, appId, ip, port, initListener)

    fun readCardStart(intent: Intent, readCardListener: ReadCardListener) = cardReader.readWithIntent(context, intent, readCardListener)

    fun readCardStop() = cardReader.readCardStop()

    fun readCardReleaseDestory() = cardReader.readCardReleaseDestory()
}
