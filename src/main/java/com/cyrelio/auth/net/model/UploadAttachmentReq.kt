/*
 * Request body attaching a URL to one order under the given attachment key.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class UploadAttachmentReq(
    @SerializedName("order_no")
    val orderNo: String,

    @SerializedName("attachment_key")
    val attachmentKey: String,

    @SerializedName("url")
    val url: String
)
