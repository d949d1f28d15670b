/*
 * Holds one order's display and payment state, built from a network response by from(), which
 * replaces each null text field with a fallback so readers get non-null strings. The getters
 * recompute auth, recharge and attachment flags from the stored fields on every read.
 */
package com.cyrelio.auth.data

import com.cyrelio.auth.net.model.OrderResp

data class OrderInfo(
    val platformId: String,
    val platformName: String,
    val customerName: String,
    val productName: String,
    val orderNo: String,
    val logisticsCompany: String,
    val logisticsNo: String,
    val authStatus: Int,
    val authStatusText: String,
    val rechargeAmount: String,
    val rechargeAmountText: String,
    val rechargePayStatus: Int,
    val rechargePayStatusText: String,
    val attachments: List<AttachmentItem> = emptyList()
) {
    val isPendingAuth: Boolean get() = authStatus == 0
    /**
     * An amount that does not parse counts as 0.0, so "abc" never needs recharge, while "12.50"
     * with pay status 0 does.
     */
    val needRecharge: Boolean get() = (rechargeAmount.toDoubleOrNull() ?: 0.0) > 0.0 && rechargePayStatus == 0
    val hasPaidRecharge: Boolean get() = rechargePayStatus == 1
    val platformNameSafe: String get() = platformName.ifBlank { "示例平台" }
    val hasAttachments: Boolean get() = attachments.isNotEmpty()
    /**
     * True when any required attachment fails isUploadedNotRejected(); an empty list gives false.
     */
    val hasRequiredPending: Boolean get() = attachments.any { it.required && !it.isUploadedNotRejected() }

    companion object {
        /**
         * A missing amount becomes "0.00", so needRecharge is false, and missing attachments
         * become an empty list.
         */
        fun from(resp: OrderResp) = OrderInfo(
            platformId = resp.platformId ?: "",
            platformName = resp.platformName ?: "",
            customerName = resp.customerName ?: "",
            productName = resp.productName ?: "",
            orderNo = resp.orderNo ?: "",
            logisticsCompany = resp.logisticsCompany ?: "",
            logisticsNo = resp.logisticsNo ?: "",
            authStatus = resp.authStatus,
            authStatusText = resp.authStatusText ?: "",
            rechargeAmount = resp.rechargeAmount ?: "0.00",
            rechargeAmountText = resp.rechargeAmountText ?: "无需预存",
            rechargePayStatus = resp.rechargePayStatus,
            rechargePayStatusText = resp.rechargePayStatusText ?: "无需预存",
            attachments = resp.attachments?.map { AttachmentItem.from(it) } ?: emptyList()
        )
    }
}
