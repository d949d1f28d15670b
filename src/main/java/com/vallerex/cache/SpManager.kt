package com.vallerex.cache

import android.content.Context
import app.reader.sdk.NSdkObject

object SpManager {
    private val sp get() = NSdkObject.contextWeakReference.get()!!.getSharedPreferences("vallerex_sdk", Context.MODE_PRIVATE)

    var serviceIp: String
        get() = sp.getString("serviceIp", "")!!
        set(value) = sp.edit().putString("serviceIp", value).apply()
    var servicePort: Int
        get() = sp.getInt("servicePort", 0)
        set(value) = sp.edit().putInt("servicePort", value).apply()
    var deviceId: String
        get() = sp.getString("deviceId", "")!!
        set(value) = sp.edit().putString("deviceId", value).apply()
    var token: String
        get() = sp.getString("token", "")!!
        set(value) = sp.edit().putString("token", value).apply()
    var appid: String
        get() = sp.getString("appid", "")!!
        set(value) = sp.edit().putString("appid", value).apply()
}
