/*
 * Keeps the USB card reader open while its device is attached and permitted, by listening for
 * attach, detach and permission broadcasts. registUsbBoard registers one receiver on the
 * application context. The receiver ignores events for any device whose vendor and product id
 * differ from those of UsbReader.Holder's reader.
 */
package com.vallerex.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import app.reader.usb.UsbReader

object BoardCastUtils {
    const val ACTION_USB_PERMISSION = "com.vallerex.USB_PERMISSION"
    /**
     * Holds the context the receiver was registered on, so a repeat call with the same application
     * does nothing.
     */
    private var registered: Context? = null

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a UsbDevice extra are ignored.
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            val reader = UsbReader.Holder.get()
            if (device.vendorId != reader.vendorId || device.productId != reader.productId) return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> reader.open(context)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> reader.close()
                // A permission reply opens the reader only when permission was granted; a denial
                // changes nothing.
                ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) reader.open(context)
            }
        }
    }

    /** 监听 USB 读卡器插入、拔出和授权 */
    fun registUsbBoard(context: Context) {
        val app = context.applicationContext
        if (registered === app) return
        registered = app
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(ACTION_USB_PERMISSION)
        ContextCompat.registerReceiver(app, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
