/*
 * Gson-mapped reply to a recharge status query; payTime stays null when the JSON leaves it out.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class QueryRechargeResp(
    @SerializedName("recharge_no")
    val rechargeNo: String = "",

    @SerializedName("pay_status")
    val payStatus: Int = 0,

    @SerializedName("pay_time")
    val payTime: String? = null
)
