/*
 * Request body sending the URLs for the front and back of the ID card for one order.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class UploadIdCardReq(
    @SerializedName("order_no")
    val orderNo: String,

    @SerializedName("id_card_front_url")
    val idCardFrontUrl: String,

    @SerializedName("id_card_back_url")
    val idCardBackUrl: String
)
