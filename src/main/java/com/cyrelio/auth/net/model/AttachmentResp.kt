/*
 * Describes one attachment slot of an order as decoded from JSON, including its upload and audit
 * state.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent JSON keys keep these values: type falls back to image
 * and both flags to false.
 */
data class AttachmentResp(
    @SerializedName("key") val key: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("required") val required: Boolean = false,
    @SerializedName("type") val type: String = "image",
    @SerializedName("template_url") val templateUrl: String? = null,
    @SerializedName("instruction") val instruction: String? = null,
    @SerializedName("uploaded") val uploaded: Boolean = false,
    @SerializedName("url") val url: String? = null,
    @SerializedName("audit_status") val auditStatus: Int? = null,
    @SerializedName("audit_reason") val auditReason: String? = null,
)
