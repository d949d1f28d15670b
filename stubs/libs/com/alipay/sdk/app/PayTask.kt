// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk; not served by any registry).
// No billing service is rebuilt: payV2 always answers unpaid (user cancelled, 6001).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "用户中途取消")
}
