/*
 * init keeps a weak reference to the application context for the SDK; builder starts configuring a
 * reader.
 */
package com.vallerex.readcard

import android.content.Context
import app.reader.sdk.NSdkObject
import java.lang.ref.WeakReference

object ReadCardManager {
    /** 保存应用 context 供 SDK 使用 */
    fun init(context: Context) {
        NSdkObject.contextWeakReference = WeakReference(context.applicationContext)
    }

    fun builder(context: Context): ReadSettingBuilder = ReadSettingBuilder(context)
}
