/*
 * Uploads one attachment for the current order. Images go to COS unchanged and other files are
 * compressed first. The returned URL is then recorded with the backend, the session's attachment
 * lists are rewritten and the result is published. Loading, error text and the result are exposed
 * as LiveData, and the loading flag also blocks overlapping uploads.
 */
package com.cyrelio.auth.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrelio.auth.data.AttachmentItem
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.model.UploadAttachmentReq
import com.cyrelio.auth.tencent.CosUploader
import com.cyrelio.auth.util.VideoCompress
import kotlinx.coroutines.launch

/**
 * 附件 ViewModel：处理单个附件的上传。
 */
class AttachmentViewModel : ViewModel() {

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    // 上传完成通知：附件 key → AttachmentItem
    private val _uploadResult = MutableLiveData<Pair<String, AttachmentItem>>()
    val uploadResult: LiveData<Pair<String, AttachmentItem>> = _uploadResult

    fun uploadAttachment(item: AttachmentItem, localPath: String, appContext: Context) {
        // A call made while an upload is running returns without touching the error or the result.
        if (_loading.value == true) return
        val orderNo = AuthSession.orderInfo?.orderNo.orEmpty()
        // Without an order number nothing is uploaded and loading stays false.
        if (orderNo.isEmpty()) { _error.value = "订单信息缺失"; return }

        _loading.value = true
        // Cleared so a message from an earlier attempt is not shown during this one.
        _error.value = null

        viewModelScope.launch {
            try {
                // 上传 COS：图片直传，其他先压缩再上传
                val cosUrl = if (item.isImage()) {
                    CosUploader.uploadImage(localPath, CosUploader.CosType.ATTACHMENT)
                } else {
                    // Non-image files pass through compressIfNeeded, and the path it returns is
                    // the one that gets uploaded.
                    val compressed = VideoCompress.compressIfNeeded(appContext, localPath)
                    CosUploader.uploadVideoAttachment(compressed)
                }

                // 调用后端接口记录附件
                val resp = ApiClient.api.uploadAttachment(
                    UploadAttachmentReq(orderNo, item.key, cosUrl)
                )
                // A non-success response becomes an exception so the catch block reports it. A
                // blank message falls back to a default text.
                if (!resp.isSuccess()) throw IllegalStateException(
                    resp.message?.takeIf { it.isNotBlank() } ?: "附件提交失败"
                )

                // 更新本地状态
                val updated = item.copy(uploaded = true, url = cosUrl)
                // The session is updated only after the backend accepts.
                updateSessionItem(updated)
                // The key is paired with the updated item so the observer can find which entry
                // changed.
                _uploadResult.value = item.key to updated
            } catch (e: Exception) {
                _error.value = "附件上传失败：" + e.message
            } finally {
                // Runs on success and failure alike, which reopens the guard at the top of
                // uploadAttachment.
                _loading.value = false
            }
        }
    }

    private fun updateSessionItem(updated: AttachmentItem) {
        // Only items with a matching key are replaced; list order and size stay the same. An empty
        // session list falls back to the order's own attachments, as the list page shows them.
        val newList = AuthSession.attachments.ifEmpty { AuthSession.orderInfo?.attachments.orEmpty() }.map {
            if (it.key == updated.key) updated else it
        }
        AuthSession.attachments = newList
        // 同步更新 orderInfo 中的附件列表
        AuthSession.orderInfo?.let { order ->
            AuthSession.orderInfo = order.copy(attachments = newList)
        }
    }
}
