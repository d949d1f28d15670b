/*
 * Request body that carries only the order number, under the order_no key.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class CreateRechargeReq(
    @SerializedName("order_no") val orderNo: String,
)
