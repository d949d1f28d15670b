/*
 * Looks up an order by the last four ID-card digits and a phone number, and exposes loading,
 * result and error state to the UI through LiveData. queryOrder sets loading and clears the error
 * before launching a coroutine in viewModelScope. That coroutine calls the API, parses the JSON
 * data into an order, and writes the inputs and order into AuthSession only when the lookup
 * succeeds.
 */
package com.cyrelio.auth.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.cyrelio.auth.data.OrderInfo
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.model.OrderResp
import com.cyrelio.auth.net.model.QueryOrderReq
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.launch

class OrderQueryViewModel : ViewModel() {

    companion object {
        private const val TAG = "OrderQuery"

        /**
         * One shared Gson instance turns the response's raw JSON data into OrderResp.
         */
        private val gson = Gson()
    }

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _order = MutableLiveData<OrderInfo?>()
    val order: LiveData<OrderInfo?> = _order

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    /**
     * 按身份证后4位+手机号查询订单,成功后写入 [AuthSession]。
     */
    fun queryOrder(idCardLast4: String, phone: String) {
        _loading.value = true
        // Clearing error before the request means a repeated query shows no stale message while it
        // loads.
        _error.value = null
        viewModelScope.launch {
            try {
                val resp = ApiClient.api.queryOrder(
                    QueryOrderReq(idCardLast4, phone)
                )
                val element = resp.data
                // Success needs code 200 and a JSON object. Null, array or primitive data goes to
                // the else branch.
                if (resp.code == 200 && element != null && element.isJsonObject) {
                    val orderInfo = OrderInfo.from(gson.fromJson(element, OrderResp::class.java))
                    // 查单成功才写入 AuthSession。
                    AuthSession.idCardLast4 = idCardLast4
                    AuthSession.phone = phone
                    AuthSession.orderInfo = orderInfo
                    AuthSession.attachments = orderInfo.attachments
                    _order.value = orderInfo
                } else {
                    // A null or blank server message falls back to the default not-found text.
                    _error.value = resp.message?.takeIf { it.isNotBlank() }
                        ?: "未查询到订单,请确认身份证后四位和手机号后重试"
                }
            } catch (e: UnknownHostException) {
                Log.e(TAG, "UnknownHostException: 网络不可用", e)
                _error.value = "网络不可用,请检查网络后重试"
            } catch (e: SocketTimeoutException) {
                Log.e(TAG, "SocketTimeoutException: 查询超时", e)
                _error.value = "查询超时,请稍后重试"
            } catch (e: Exception) {
                Log.e(TAG, "查询异常: ${e::class.java.simpleName}: ${e.message}", e)
                _error.value = "查询失败,请稍后重试"
            } finally {
                // Runs in finally, so loading turns false after success, an error response or any
                // caught exception.
                _loading.value = false
            }
        }
    }
}
