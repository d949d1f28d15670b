/*
 * Request body carrying NFC data for one order, with nfcPlain optional and null unless set.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class UploadNfcReq(
    @SerializedName("order_no")
    val orderNo: String,

    @SerializedName("nfc_data")
    val nfcData: String,

    @SerializedName("nfc_plain")
    val nfcPlain: String? = null
)
