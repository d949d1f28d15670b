/*
 * Request body linking one order number to an anti-fraud URL.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class UploadAntiFraudReq(
    @SerializedName("order_no")
    val orderNo: String,

    @SerializedName("anti_fraud_url")
    val antiFraudUrl: String
)
