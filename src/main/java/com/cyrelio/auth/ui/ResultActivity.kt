package com.cyrelio.auth.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.ui.viewmodel.RechargeViewModel
import com.cyrelio.read.demo.R

/**
 * 结果页：认证资料已提交 + 订单预存话费。需预存且本次流程未充值时可发起支付宝充值。
 */
class ResultActivity : AppCompatActivity() {

    private val viewModel: RechargeViewModel by viewModels()

    private lateinit var tvRechargeStatus: TextView
    private lateinit var btnRecharge: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        val info = AuthSession.orderInfo
        tvRechargeStatus = findViewById(R.id.tvRechargeStatus)
        btnRecharge = findViewById(R.id.btnRecharge)
        findViewById<TextView>(R.id.tvRechargeAmount).text =
            "预存话费：${info?.rechargeAmountText ?: "无需预存"}"

        when {
            info == null -> showRechargeState("无需预存")
            info.hasPaidRecharge || AuthSession.hasRecharged -> showRechargeState("已支付")
            info.needRecharge -> {
                tvRechargeStatus.text = "预存状态：待支付"
                btnRecharge.visibility = View.VISIBLE
                btnRecharge.setOnClickListener { viewModel.createRecharge(info.orderNo) }
            }
            else -> showRechargeState("无需预存")
        }

        viewModel.loading.observe(this) { loading -> btnRecharge.isEnabled = !loading }
        viewModel.orderReady.observe(this) { ready ->
            val order = viewModel.order.value
            if (ready && order != null) viewModel.pay(this, order.orderStr) {}
        }
        viewModel.payMessage.observe(this) { msg ->
            if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
        viewModel.error.observe(this) { msg ->
            if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
        viewModel.paid.observe(this) { paid ->
            if (paid) {
                AuthSession.hasRecharged = true
                showRechargeState("已支付")
            }
        }
        viewModel.skipRecharge.observe(this) { skip ->
            if (skip) showRechargeState("无需预存")
        }

        // 结束流程：清理会话，回到首页
        findViewById<Button>(R.id.btnFinish).setOnClickListener {
            AuthSession.reset()
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            finish()
        }
    }

    private fun showRechargeState(text: String) {
        tvRechargeStatus.text = "预存状态：$text"
        btnRecharge.visibility = View.GONE
    }
}
