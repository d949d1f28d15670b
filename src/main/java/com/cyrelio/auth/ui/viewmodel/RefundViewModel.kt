/*
 * Sends a refund request for an order, using the phone and ID-card suffix held in AuthSession, and
 * reports progress through three LiveData streams the UI observes. refund checks the session
 * fields synchronously, then runs the call in viewModelScope. A 200 code becomes success; any
 * other code or exception becomes an error message.
 */
package com.cyrelio.auth.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.model.RefundOrderReq
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.launch

class RefundViewModel : ViewModel() {

    companion object {
        private const val TAG = "RefundVM"
    }

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _success = MutableLiveData(false)
    val success: LiveData<Boolean> = _success

    fun refund(orderNo: String) {
        val phone = AuthSession.phone
        val idCardLast4 = AuthSession.idCardLast4
        // This check runs before loading is set, so missing session data reports an error without
        // showing loading or sending a request.
        if (phone.isEmpty() || idCardLast4.isEmpty()) {
            _error.value = "订单查询信息缺失，请重新查询订单"
            return
        }

        _loading.value = true
        // Clearing the old error before launching lets observers tell a new attempt from the
        // previous failure.
        _error.value = null
        viewModelScope.launch {
            try {
                val resp = ApiClient.api.refundOrder(RefundOrderReq(orderNo, phone, idCardLast4))
                if (resp.code == 200) {
                    _success.value = true
                } else {
                    val msg = resp.message
                    // A null or blank server message falls back to the generic failure text.
                    _error.value = if (msg.isNullOrBlank()) "退单退款申请失败，请稍后重试" else msg
                }
            } catch (e: UnknownHostException) {
                // The two network exceptions are caught before the generic Exception clause, so
                // each gets its own message.
                Log.e(TAG, "网络不可用", e)
                _error.value = "网络不可用，请检查网络后重试"
            } catch (e: SocketTimeoutException) {
                Log.e(TAG, "请求超时", e)
                _error.value = "请求超时，请稍后重试"
            } catch (e: Exception) {
                Log.e(TAG, "退单退款异常: ${e.message}", e)
                _error.value = "退单退款申请失败，请稍后重试"
            } finally {
                // This runs after success, a non-200 reply and every caught exception alike.
                _loading.value = false
            }
        }
    }
}
