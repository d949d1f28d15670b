package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

/** 上传视频请求 */
data class UploadVideoReq(
    @SerializedName("order_no") val orderNo: String,
    @SerializedName("video_url") val videoUrl: String,
    @SerializedName("video_digit") val videoDigit: String? = null
)
