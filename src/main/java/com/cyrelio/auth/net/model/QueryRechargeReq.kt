/*
 * Request body that identifies one recharge by both order_no and recharge_no.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class QueryRechargeReq(
    @SerializedName("order_no") val orderNo: String,
    @SerializedName("recharge_no") val rechargeNo: String,
)
