/*
 * Uploads the face video to COS and saves its local path and COS URL in AuthSession. It then sends
 * the URL to the backend for the current order. Loading, error text and a completion flag are
 * exposed as LiveData for the screen to watch.
 */
package com.cyrelio.auth.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.model.UploadVideoReq
import com.cyrelio.auth.tencent.CosUploader
import kotlinx.coroutines.launch

/**
 * 人脸视频 ViewModel：处理视频上传。
 */
class FaceVideoViewModel : ViewModel() {

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    /**
     * Starts false and is set true only when a run reaches its last step without throwing.
     */
    private val _complete = MutableLiveData(false)
    val complete: LiveData<Boolean> = _complete

    fun submitVideo(videoPath: String) {
        val orderNo = AuthSession.orderInfo?.orderNo.orEmpty()
        if (orderNo.isEmpty()) { _error.value = "订单信息缺失"; return }
        _loading.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                val cosUrl = CosUploader.uploadFile(videoPath, CosUploader.CosType.VIDEO)
                // These session fields are set as soon as the COS upload returns, before the
                // backend call runs.
                AuthSession.videoPath = videoPath
                AuthSession.videoUrl  = cosUrl
                ApiClient.api.uploadVideo(UploadVideoReq(orderNo, cosUrl, ""))
                // Complete only once both the upload and the backend call succeeded; a failure
                // shows its error and leaves the screen to retry.
                _complete.value  = true
            } catch (e: Exception) {
                _error.value = "视频上传失败：" + e.message
            } finally {
                // Cleared whether the run succeeded or threw.
                _loading.value   = false
            }
        }
    }
}
