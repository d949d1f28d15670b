/*
 * Holds one order as decoded from JSON, with platform, customer, product, shipping, authentication
 * and recharge payment details, plus its list of attachments.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing keys keep these values: authStatus becomes 0,
 * rechargePayStatus becomes 1, and attachments stays null rather than an empty list, so readers
 * must handle null. Each numeric status has a matching text field.
 */
data class OrderResp(
    @SerializedName("platform_id") val platformId: String? = null,
    @SerializedName("platform_name") val platformName: String? = null,
    @SerializedName("customer_name") val customerName: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("logistics_company") val logisticsCompany: String? = null,
    @SerializedName("logistics_no") val logisticsNo: String? = null,
    @SerializedName("auth_status") val authStatus: Int = 0,
    @SerializedName("auth_status_text") val authStatusText: String? = null,
    @SerializedName("recharge_amount") val rechargeAmount: String? = null,
    @SerializedName("recharge_amount_text") val rechargeAmountText: String? = null,
    @SerializedName("recharge_pay_status") val rechargePayStatus: Int = 1,
    @SerializedName("recharge_pay_status_text") val rechargePayStatusText: String? = null,
    @SerializedName("attachments") val attachments: List<AttachmentResp>? = null,
)
