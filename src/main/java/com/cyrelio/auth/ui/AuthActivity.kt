/*
 * Shows the current order held in AuthSession (platform-styled header, detail rows and a status
 * badge) and chooses which hints and buttons to show from the order's authStatus. Pending orders
 * can start authentication, but only after every required attachment passes
 * isUploadedNotRejected(). Attachments come from AuthSession.attachments first and fall back to
 * the order's own list. If none are missing, NfcActivity opens by class name; otherwise a dialog
 * leads to AttachmentListActivity. Refunds are confirmed in a dialog and sent through
 * RefundViewModel, whose loading, error and success streams drive the refund button, toasts and a
 * result dialog. onResume redraws the attachments button.
 */
package com.cyrelio.auth.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.cyrelio.auth.data.AttachmentItem
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.platform.PlatformStyle
import com.cyrelio.auth.ui.viewmodel.RefundViewModel
import com.cyrelio.read.demo.R

/**
 * 认证页：订单信息展示、必传附件检查与退单退款
 */
class AuthActivity : AppCompatActivity() {

    private lateinit var btnAuth: Button
    private lateinit var btnAttachments: Button
    private lateinit var btnRefund: Button
    /**
     * Scoped to this activity through viewModels(), so the same instance survives configuration
     * changes.
     */
    private val refundViewModel: RefundViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        // Without an order the screen closes at once, so no buttons or observers are set up.
        val info = AuthSession.orderInfo ?: run { finish(); return }
        // The header gradient runs from primaryColor at the top to secondaryColor at the bottom.
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
        val style = PlatformStyle.of(info.platformId)

        // 头卡
        findViewById<FrameLayout>(R.id.headerBox).background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor(style.primaryColor), Color.parseColor(style.secondaryColor))
        )
        findViewById<TextView>(R.id.tvPlatformName).text = info.platformNameSafe
        // The logo shows the first character of the name, e.g. "ABC" gives "A". An empty name
        // gives "?".
        findViewById<TextView>(R.id.tvLogoLetter).text = info.platformNameSafe.firstOrNull()?.toString() ?: "?"

        // A blank status text falls back to the pending label, and the same value fills the badge
        // and the status row.
        val statusText = info.authStatusText.ifBlank { "待认证" }
        findViewById<TextView>(R.id.tvStatusBadge).text = statusText

        setRow(R.id.rowName, "订购姓名", info.customerName)
        setRow(R.id.rowProduct, "订购套餐", info.productName)
        setRow(R.id.rowOrderNo, "订单号", info.orderNo)
        setRow(R.id.rowStatus, "认证状态", statusText)
        setRow(R.id.rowLogisticsCompany, "物流公司", info.logisticsCompany)
        setRow(R.id.rowLogisticsNo, "物流单号", info.logisticsNo)
        // Blank amount or pay-status texts both show the no-prestore label instead of "-".
        setRow(R.id.rowRechargeAmount, "预存话费", info.rechargeAmountText.ifBlank { "无需预存" })
        setRow(R.id.rowRechargeStatus, "预存状态", info.rechargePayStatusText.ifBlank { "无需预存" })

        btnAuth = findViewById(R.id.btnAuth)
        btnAttachments = findViewById(R.id.btnAttachments)
        val tvStatusHint = findViewById<TextView>(R.id.tvStatusHint)
        val tvShipDelayHint = findViewById<TextView>(R.id.tvShipDelayHint)
        val btnGoRecharge = findViewById<Button>(R.id.btnGoRecharge)

        // 前往预存按钮
        btnGoRecharge.setOnClickListener { goToRecharge() }

        // Codes 0 to 3 get fixed hints. Any other code shows the server's status text, or a
        // generic message if that text is blank.
        when (info.authStatus) {
            0 -> {
                // 待认证：显示认证按钮 + 附件按钮
                btnAuth.visibility = View.VISIBLE
                btnAuth.setOnClickListener { onAuthClicked() }
                // onResume also calls renderAttachmentsButton, whatever the status. Visibility
                // there depends on isPendingAuth, not on authStatus.
                renderAttachmentsButton()
            }
            1 -> {
                // 待审核
                tvStatusHint.visibility = View.VISIBLE
                tvStatusHint.text = "认证审核中，请耐心等待"
                btnGoRecharge.visibility = View.VISIBLE
            }
            2 -> {
                // 已认证
                tvStatusHint.visibility = View.VISIBLE
                tvStatusHint.text = "认证成功，等待发货"
                tvShipDelayHint.visibility = View.VISIBLE
                btnGoRecharge.visibility = View.VISIBLE
            }
            3 -> {
                // 已取消
                tvStatusHint.visibility = View.VISIBLE
                tvStatusHint.text = "订单已取消"
            }
            else -> {
                // 其余状态
                tvStatusHint.visibility = View.VISIBLE
                tvStatusHint.text = info.authStatusText.ifBlank { "该订单当前状态暂无法认证" }
                btnGoRecharge.visibility = View.VISIBLE
            }
        }

        // 已预存，隐藏前往预存按钮
        if (info.hasPaidRecharge || AuthSession.hasRecharged) {
            btnGoRecharge.visibility = View.GONE
        }

        // 退款按钮：仅待认证/待审核状态显示
        btnRefund = findViewById(R.id.btnRefund)
        // Refund is offered only for codes 0 and 1, pending and under review.
        btnRefund.visibility = if (info.authStatus == 0 || info.authStatus == 1) View.VISIBLE else View.GONE
        btnRefund.setOnClickListener { showRefundConfirmDialog() }

        // ViewModel 观察
        refundViewModel.loading.observe(this) { loading ->
            btnRefund.isEnabled = !loading
        }
        // Null messages are skipped, so only a non-null error shows a toast.
        refundViewModel.error.observe(this) { msg ->
            msg?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }
        // Only a true value opens the result dialog. False does nothing.
        refundViewModel.success.observe(this) { ok ->
            if (ok) showRefundResultDialog()
        }
    }

    private fun showRefundConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("退单退款")
            .setMessage("确认申请退单退款吗？退单后订单将取消，已支付款项将原路退回。")
            .setPositiveButton("确认退单") { _, _ -> doRefund() }
            .setNegativeButton("再想想", null)
            .show()
    }

    /**
     * The order is re-read at confirm time. If it is gone, nothing is sent.
     */
    private fun doRefund() {
        val info = AuthSession.orderInfo ?: return
        refundViewModel.refund(info.orderNo)
    }

    private fun showRefundResultDialog() {
        AlertDialog.Builder(this)
            .setTitle("退单退款")
            .setMessage("退单退款申请已受理，款项将原路退回，请注意查收。")
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * Opens ResultActivity with no extras.
     */
    private fun goToRecharge() {
        // 直接跳结果页
        startActivity(Intent(this, ResultActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // 返回此页时刷新附件按钮状态
        renderAttachmentsButton()
    }

    private fun renderAttachmentsButton() {
        // Returns under the same null-order condition that makes onCreate return before
        // btnAttachments is assigned.
        val info = AuthSession.orderInfo ?: return
        when {
            !info.isPendingAuth -> {
                btnAttachments.visibility = View.GONE
            }
            // Session attachments take priority over the order's list, matching the source chosen
            // in onAuthClicked. The button text and the check done on tapping therefore agree.
            AuthSession.attachments.isNotEmpty() -> {
                btnAttachments.visibility = View.VISIBLE
                // Counts required items for which isUploadedNotRejected() is false. For example, 3
                // items with 1 such required item give "认证附件 (3项，1项必传未完成)".
                val required = AuthSession.attachments.filter { it.required && !it.isUploadedNotRejected() }
                btnAttachments.text = if (required.isNotEmpty()) {
                    "认证附件 (${AuthSession.attachments.size}项，${required.size}项必传未完成)"
                } else {
                    "认证附件 (${AuthSession.attachments.size}项)"
                }
                btnAttachments.setOnClickListener {
                    startActivity(Intent(this, AttachmentListActivity::class.java))
                }
            }
            info.attachments.isNotEmpty() -> {
                // 使用订单信息中的附件
                btnAttachments.visibility = View.VISIBLE
                val required = info.attachments.filter { it.required && !it.isUploadedNotRejected() }
                btnAttachments.text = if (required.isNotEmpty()) {
                    "认证附件 (${info.attachments.size}项，${required.size}项必传未完成)"
                } else {
                    "认证附件 (${info.attachments.size}项)"
                }
                btnAttachments.setOnClickListener {
                    startActivity(Intent(this, AttachmentListActivity::class.java))
                }
            }
            else -> {
                btnAttachments.visibility = View.GONE
            }
        }
    }

    private fun onAuthClicked() {
        val info = AuthSession.orderInfo ?: return
        // 合并附件来源：会话中的附件优先，否则用订单信息中的附件
        val attachments = if (AuthSession.attachments.isNotEmpty()) {
            AuthSession.attachments
        } else {
            info.attachments
        }
        val missingRequired = attachments.filter { it.required && !it.isUploadedNotRejected() }
        // Any missing required item blocks NFC, and the dialog names each of them.
        if (missingRequired.isNotEmpty()) {
            showRequiredDialog(missingRequired)
        } else {
            gotoNfc()
        }
    }

    private fun showRequiredDialog(missing: List<AttachmentItem>) {
        // Each missing item becomes one bulleted line.
        val msg = missing.joinToString("\n") { "• ${it.name}" }
        AlertDialog.Builder(this)
            .setTitle("请先上传以下必传附件")
            .setMessage(msg)
            .setPositiveButton("去上传") { _, _ ->
                startActivity(Intent(this, AttachmentListActivity::class.java))
            }
            .setNegativeButton("知道了", null)
            .show()
    }

    private fun setRow(id: Int, label: String, value: String) {
        // If a row id is missing from the layout, that row is skipped without error.
        val row = findViewById<View>(id) ?: return
        row.findViewById<TextView>(R.id.tvLabel).text = label
        // Blank values show as "-".
        row.findViewById<TextView>(R.id.tvValue).text = value.ifBlank { "-" }
    }

    private fun gotoNfc() {
        // 按应用包名和类名定位目标 Activity
        val targetClassName = "com.cyrelio.auth.nfc.ui.NfcActivity"
        Log.i("AuthActivity", "gotoNfc: packageName=${packageName}, target=$targetClassName")
        try {
            val intent = Intent()
            // The target is resolved by string class name in this app's package, so no
            // compile-time reference to NfcActivity is needed.
            intent.setClassName(packageName, targetClassName)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("AuthActivity", "启动NfcActivity失败", e)
            Toast.makeText(this, "无法进入NFC认证页：${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
