/*
 * Request body for a refund, naming the order along with a phone number and the last four ID-card
 * digits.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class RefundOrderReq(
    @SerializedName("order_no")
    val orderNo: String,

    @SerializedName("phone")
    val phone: String,

    @SerializedName("id_card_last4")
    val idCardLast4: String
)
