/*
 * Callbacks for a card read: state codes, ID-card data, IC-card text with its StatusCode type,
 * drawn ID-card faces and async results. Only onReadPassportSuccess has a default body.
 */
package com.vallerex.listener

import android.graphics.Bitmap
import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData

interface ReadCardListener {
    fun onReadCardState(type: Int, msg: String)

    fun onReadIDCardSuccess(bean: IdCardData)

    fun onReadICCardSuccess(icnumber: String, type: Int)

    fun onReadIDCardPhoto(frontPhoto: Bitmap?, backPhoto: Bitmap?)

    fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?)

    fun onReadPassportSuccess(data: EPassportData) {}
}
