/*
 * Runs an Alipay payment off the main thread and turns the SDK's raw result map into a Result
 * carrying a numeric status, the SDK memo and a user-facing message. pay first rejects a blank
 * order string, then calls the blocking PayTask, parses resultStatus and maps the status through
 * friendlyMessage. A thrown exception or a status that isn't a number both become STATUS_FAILED.
 */
package com.cyrelio.auth.util

import android.app.Activity
import android.util.Log
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付宝支付的唤起 + 标准结果解析。
 *
 * `payV2(orderStr, true)` 同步阻塞 → 在 IO 调度器执行；返回 map 含 `resultStatus` 字符串
 * （"9000"=支付成功，"6001"=用户取消，"8000"=支付处理中，"4000"=支付失败 …）。
 */
object AlipayHelper {
    private const val TAG = "AlipayHelper"

    /** resultStatus 常量。 */
    const val STATUS_SUCCESS = 9000
    const val STATUS_CANCEL = 6001
    const val STATUS_NETWORK = 6002
    const val STATUS_PROCESSING = 8000
    const val STATUS_FAILED = 4000

    data class Result(val status: Int, val memo: String?, val message: String)

    /**
     * 调起支付宝支付。
     *
     * @param activity PayTask 需要 Activity 上下文。
     * @param orderStr 已签名好的支付宝订单串。
     */
    suspend fun pay(activity: Activity, orderStr: String): Result {
        return withContext(Dispatchers.IO) {
            if (orderStr.isBlank()) {
                return@withContext Result(STATUS_FAILED, null, "支付订单串为空")
            }
            try {
                val raw = PayTask(activity).payV2(orderStr, true)
                val statusStr = raw["resultStatus"].orEmpty()
                // A missing resultStatus becomes an empty string through orEmpty. That string,
                // like any non-numeric text, fails toIntOrNull and is treated as STATUS_FAILED, so
                // an absent key gives status 4000 with the plain failure message.
                val status = statusStr.toIntOrNull() ?: STATUS_FAILED
                val memo = raw["memo"]
                val message = friendlyMessage(status)
                Log.i(TAG, "pay resultStatus=$status memo=$memo")
                Result(status, memo, message)
            } catch (e: Exception) {
                Log.e(TAG, "pay 异常: ${e.javaClass.simpleName}: ${e.message}", e)
                Result(STATUS_FAILED, null, "支付调用异常，请重试")
            }
        }
    }

    private fun friendlyMessage(status: Int): String = when (status) {
        STATUS_SUCCESS -> "支付成功"
        STATUS_CANCEL -> "已取消支付"
        STATUS_NETWORK -> "网络异常，请检查网络后重试"
        STATUS_PROCESSING -> "支付处理中，请稍后查询结果"
        STATUS_FAILED -> "支付失败，请重试"
        else -> "支付未完成（$status），请重试"
    }
}
