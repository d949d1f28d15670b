package com.cyrelio.auth.net

import com.google.gson.JsonElement
import com.cyrelio.auth.data.ApiResponse
import com.cyrelio.auth.net.model.CreateRechargeReq
import com.cyrelio.auth.net.model.QueryOrderReq
import com.cyrelio.auth.net.model.QueryRechargeReq
import com.cyrelio.auth.net.model.RefundOrderReq
import com.cyrelio.auth.net.model.UploadAntiFraudReq
import com.cyrelio.auth.net.model.UploadAttachmentReq
import com.cyrelio.auth.net.model.UploadAttachmentResp
import com.cyrelio.auth.net.model.UploadIdCardReq
import com.cyrelio.auth.net.model.UploadNfcReq
import com.cyrelio.auth.net.model.UploadVideoReq

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Declares the backend endpoints as suspend POST calls. Each one sends its request object as a
 * Gson JSON body to a path relative to ApiClient.BASE_URL. Upload endpoints return
 * ApiResponse<Unit> and ignore any payload, while the query, recharge and refund calls return a
 * raw JsonElement for the caller to parse.
 */
interface ApiService {
    @POST("upload-id-card")
    suspend fun uploadIdCard(@Body req: UploadIdCardReq): ApiResponse<Unit>

    @POST("query-order")
    suspend fun queryOrder(@Body req: QueryOrderReq): ApiResponse<JsonElement>

    @POST("upload-attachment")
    suspend fun uploadAttachment(@Body req: UploadAttachmentReq): ApiResponse<UploadAttachmentResp>

    @POST("upload-anti-fraud")
    suspend fun uploadAntiFraud(@Body req: UploadAntiFraudReq): ApiResponse<Unit>

    /**
     * Its last path segment is in ApiClient's signed set, so app_key, timestamp, nonce and sign
     * are appended as query parameters.
     */
    @POST("create-recharge")
    suspend fun createRecharge(@Body req: CreateRechargeReq): ApiResponse<JsonElement>

    @POST("refund-order")
    suspend fun refundOrder(@Body req: RefundOrderReq): ApiResponse<JsonElement>

    @POST("upload-video")
    suspend fun uploadVideo(@Body req: UploadVideoReq): ApiResponse<Unit>

    /**
     * Also in the signed set, so it gets the same four query parameters as createRecharge.
     */
    @POST("query-recharge")
    suspend fun queryRecharge(@Body req: QueryRechargeReq): ApiResponse<JsonElement>

    @POST("upload-nfc")
    suspend fun uploadNfc(@Body req: UploadNfcReq): ApiResponse<Unit>
}
