/*
 * Drives a recharge flow in three steps. createRecharge sends the order number, parses the
 * response's JSON data into a recharge record and decides between already paid, nothing to pay and
 * ready to pay. pay runs the Alipay helper and calls confirmRecharge on the success status.
 * confirmRecharge queries the server with the order and recharge numbers that createRecharge
 * saved. The UI sees state only through the LiveData pairs, and each call sets loading true when
 * it starts and false when it ends.
 */
package com.cyrelio.auth.ui.viewmodel

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.model.CreateRechargeReq
import com.cyrelio.auth.net.model.QueryRechargeReq
import com.cyrelio.auth.net.model.QueryRechargeResp
import com.cyrelio.auth.net.model.RechargeResp
import com.cyrelio.auth.util.AlipayHelper
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.launch

/**
 * 支付宝充值 ViewModel，管理充值流程状态：
 *
 * API 调用：
 *  - createRecharge(orderNo) — 创建充值订单
 *  - confirmRecharge() — 查询充值结果
 *
 * 支付宝调用：
 *  - pay(activity, orderStr, onResult) — 调用支付宝SDK
 */
class RechargeViewModel : ViewModel() {

    companion object {
        private const val TAG = "RechargeVM"
        /**
         * One shared Gson converts the untyped data element of each response into RechargeResp or
         * QueryRechargeResp.
         */
        private val gson = Gson()
    }

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _order = MutableLiveData<RechargeResp?>()
    val order: LiveData<RechargeResp?> = _order

    private val _paid = MutableLiveData(false)
    val paid: LiveData<Boolean> = _paid

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _skipRecharge = MutableLiveData(false)
    val skipRecharge: LiveData<Boolean> = _skipRecharge

    private val _payMessage = MutableLiveData<String?>()
    val payMessage: LiveData<String?> = _payMessage

    /**
     * True only for an unpaid order with a positive amount, meaning payment may start; both other
     * parsed outcomes set it false.
     */
    private val _orderReady = MutableLiveData(false)
    val orderReady: LiveData<Boolean> = _orderReady

    /**
     * These are read by confirmRecharge. The order number is stored before the request, but the
     * recharge number is stored only after a successful parse.
     */
    private var currentOrderNo: String? = null
    private var currentRechargeNo: String? = null

    /** 创建充值订单 */
    fun createRecharge(orderNo: String) {
        currentOrderNo = orderNo
        _loading.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                val resp = ApiClient.api.createRecharge(CreateRechargeReq(orderNo = orderNo))
                val data = resp.data
                if (data != null && data.isJsonObject) {
                    val recharge: RechargeResp = gson.fromJson(data, RechargeResp::class.java)
                    currentRechargeNo = recharge.rechargeNo
                    _order.value = recharge
                    // Branch order matters here: payStatus 1 wins over the amount check. A paid
                    // order with amount 0 sets paid, not skipRecharge; amount 0 with payStatus 0
                    // sets skipRecharge.
                    if (recharge.payStatus == 1) {
                        // 已经支付过，直接进入成功状态
                        _paid.value = true
                        _orderReady.value = false
                    } else if (recharge.amount <= 0) {
                        // 金额为0，无需充值
                        _skipRecharge.value = true
                        _orderReady.value = false
                    } else {
                        _orderReady.value = true
                    }
                } else {
                    // 服务端提示"无需充值"时跳过充值
                    val msg = resp.message
                    // When there is no JSON object, a message containing the no-recharge phrase
                    // means skip rather than fail. A null, blank or other message becomes an
                    // error, with a fallback text used for null or blank.
                    if (msg != null && msg.contains("无需充值")) {
                        _skipRecharge.value = true
                    } else {
                        _error.value = resp.message?.takeIf { it.isNotBlank() } ?: "创建充值订单失败，请重试"
                    }
                }
            } catch (e: UnknownHostException) {
                Log.e(TAG, "网络不可用", e)
                _error.value = "网络不可用，请检查网络后重试"
            } catch (e: SocketTimeoutException) {
                Log.e(TAG, "请求超时", e)
                _error.value = "请求超时，请稍后重试"
            } catch (e: Exception) {
                Log.e(TAG, "创建充值异常: ${e.message}", e)
                _error.value = "创建充值订单失败，请重试"
            } finally {
                // Runs on every outcome, so loading is cleared even after an exception.
                _loading.value = false
            }
        }
    }

    /** 调用支付宝SDK支付 */
    fun pay(activity: Activity, orderStr: String, onResult: (Int) -> Unit) {
        _loading.value = true
        _payMessage.value = null
        viewModelScope.launch {
            val result = AlipayHelper.pay(activity, orderStr)
            _loading.value = false
            // The SDK message is published for every status, not only for success.
            _payMessage.value = result.message
            when (result.status) {
                // 9000：支付成功
                AlipayHelper.STATUS_SUCCESS -> {
                    // Only the success status triggers the server query. That query runs in its
                    // own coroutine and sets loading true again.
                    confirmRecharge()
                }
            }
            // onResult receives only the SDK status, while the server's verdict arrives later
            // through paid and payMessage.
            onResult(result.status)
        }
    }

    /**
     * 查询充值结果，确认支付状态。
     */
    fun confirmRecharge() {
        // Returns silently, without touching loading, unless createRecharge has stored both
        // numbers.
        val orderNo = currentOrderNo ?: return
        val rechargeNo = currentRechargeNo ?: return
        _loading.value = true
        viewModelScope.launch {
            try {
                val resp = ApiClient.api.queryRecharge(QueryRechargeReq(orderNo = orderNo, rechargeNo = rechargeNo))
                val data = resp.data
                if (data != null && data.isJsonObject) {
                    val qr: QueryRechargeResp = gson.fromJson(data, QueryRechargeResp::class.java)
                    // Any status other than 1 leaves paid unchanged and only asks the user to
                    // query again later.
                    if (qr.payStatus == 1) {
                        _paid.value = true
                        _payMessage.value = "充值成功"
                    } else {
                        _payMessage.value = "支付尚未到账，请稍后重试查询"
                    }
                } else {
                    _payMessage.value = resp.message?.takeIf { it.isNotBlank() } ?: "查询充值结果失败"
                }
            } catch (e: Exception) {
                Log.e(TAG, "查询充值异常: ${e.message}", e)
                _payMessage.value = "查询充值结果失败，请稍后重试"
            } finally {
                _loading.value = false
            }
        }
    }
}
