/*
 * Gson-mapped reply to starting a recharge, giving the recharge number, the amount as a number and
 * as optional text, the subject, the order string and the pay status. Since every field has a
 * default, absent JSON keys keep those defaults.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class RechargeResp(
    @SerializedName("recharge_no")
    val rechargeNo: String = "",

    @SerializedName("amount")
    val amount: Double = 0.0,

    @SerializedName("amount_text")
    val amountText: String? = null,

    @SerializedName("subject")
    val subject: String? = null,

    @SerializedName("order_str")
    val orderStr: String = "",

    @SerializedName("pay_status")
    val payStatus: Int = 0
)
