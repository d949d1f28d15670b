/*
 * Gson-mapped reply to an attachment upload; both ids default to 0 when absent.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class UploadAttachmentResp(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("order_id")
    val orderId: Int = 0
)
