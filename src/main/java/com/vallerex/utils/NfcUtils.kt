/*
 * Sends NFC tags to the given activity while it is in the foreground. The PendingIntent built at
 * construction is handed to enableForegroundDispatch in onResume and withdrawn in onPause, so the
 * two calls must follow the activity's lifecycle.
 */
package com.vallerex.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter

/** NFC 前台调度：页面在前台时把 tag 交给 cls 页面（onNewIntent） */
class NfcUtils(activity: Activity, cls: Class<*>) {
    /**
     * This is null on devices without NFC, which makes onResume and onPause do nothing.
     */
    private val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    private var pendingIntent: PendingIntent? = null

    init {
        nfcInit(activity, cls)
    }

    fun nfcInit(activity: Activity, cls: Class<*>) {
        // SINGLE_TOP delivers the tag to an existing instance instead of starting a new one.
        val intent = Intent(activity, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_MUTABLE lets the system add the tag extras to the intent.
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
    }

    fun onResume(activity: Activity) {
        nfcAdapter?.enableForegroundDispatch(activity, pendingIntent, null, null)
    }

    fun onPause(activity: Activity) {
        nfcAdapter?.disableForegroundDispatch(activity)
    }
}
