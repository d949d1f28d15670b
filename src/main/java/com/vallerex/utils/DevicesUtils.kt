/*
 * Returns the Settings.Secure ANDROID_ID, or an empty string when it is null.
 */
package com.vallerex.utils

import android.content.Context
import android.provider.Settings

object DevicesUtils {
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
