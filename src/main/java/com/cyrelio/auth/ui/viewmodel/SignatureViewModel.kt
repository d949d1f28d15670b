/*
 * Uploads a composed signature image to COS, stores its local path and returned URL in
 * AuthSession, then sends that URL with the current order number to the anti-fraud endpoint.
 * Observers follow the loading, error and success LiveData.
 */
package com.cyrelio.auth.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.model.UploadAntiFraudReq
import com.cyrelio.auth.tencent.CosUploader
import kotlinx.coroutines.launch

class SignatureViewModel : ViewModel() {
    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _success = MutableLiveData(false)
    val success: LiveData<Boolean> = _success

    fun submit(signaturePath: String, composedPath: String) {
        val orderNo = AuthSession.orderInfo?.orderNo ?: ""
        // A missing orderInfo and an empty orderNo both arrive here as "", and either one stops
        // submit before loading is set.
        if (orderNo.isEmpty()) {
            _error.value = "订单信息缺失"
            return
        }
        _loading.value = true
        _error.value = null

        viewModelScope.launch {
            try {
                // The upload must finish first because the URL it returns is the payload of the
                // anti-fraud request.
                val url = CosUploader.uploadImage(composedPath, CosUploader.CosType.COMMITMENT)
                // AuthSession is updated before the API call, so it keeps the path and URL even if
                // uploadAntiFraud then throws.
                AuthSession.signaturePath = composedPath
                AuthSession.signatureUrl = url
                ApiClient.api.uploadAntiFraud(UploadAntiFraudReq(orderNo, url))
                // Success follows whenever both calls return without throwing.
                _success.value = true
            } catch (e: Exception) {
                // Any exception from the upload or the API call ends here, with its message added
                // to the text.
                _error.value = "提交失败：${e.message}"
            } finally {
                _loading.value = false
            }
        }
    }
}
