/*
 * Screen that reads an ID-card suffix and a phone number, checks their format locally and passes
 * them to OrderQueryViewModel.queryOrder. From then on it reacts only through the view model's
 * LiveData. The loading flag shows the progress bar and disables the button during a query. A
 * non-null order opens AuthActivity. A non-null error is shown both in the tip line and as a
 * toast.
 */
package com.cyrelio.auth.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.cyrelio.auth.ui.viewmodel.OrderQueryViewModel
import com.cyrelio.read.demo.R

/**
 * 下单信息输入界面
 * 输入：身份证后4位（字母大写）+ 11位手机号
 * 查询到订单后跳转到AuthActivity
 */
class OrderInputActivity : AppCompatActivity() {

    private val viewModel: OrderQueryViewModel by viewModels()

    private lateinit var etIdCard: EditText
    private lateinit var etPhone: EditText
    private lateinit var btnQuery: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTip: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_input)

        etIdCard    = findViewById(R.id.etIdCard)
        etPhone     = findViewById(R.id.etPhone)
        btnQuery    = findViewById(R.id.btnQuery)
        progressBar = findViewById(R.id.progressBar)
        tvTip       = findViewById(R.id.tvTip)

        btnQuery.setOnClickListener { doQuery() }

        viewModel.loading.observe(this) { loading ->
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE
            btnQuery.isEnabled = !loading
        }

        viewModel.order.observe(this) { order ->
            if (order != null) {
                startActivity(Intent(this, AuthActivity::class.java))
            }
        }

        // 错误提示
        viewModel.error.observe(this) { msg ->
            if (msg != null) {
                showTip(msg)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun doQuery() {
        // Uppercasing lets a lowercase x pass the check below: "123x" becomes "123X" and is
        // accepted, while "12A4" is rejected.
        val idSuffix = etIdCard.text.toString().trim().uppercase()
        val phone    = etPhone.text.toString().trim()

        // 身份证验证：后4位，前3位数字，第4位数字或X
        if (idSuffix.length != 4 || !idSuffix.matches(Regex("^\\d{3}[\\dX]$"))) {
            // The error is set on the field and the query is not started.
            etIdCard.error = "请输入正确的身份证后4位"
            return
        }

        // Only the length is enforced here; the trimmed text is passed on as typed.
        if (phone.length != 11) {
            etPhone.error = getString(R.string.order_query_empty_phone)
            return
        }

        // 显示查询提示
        showTip("提示：请确保输入的信息与订单信息一致")

        viewModel.queryOrder(idSuffix, phone)
    }

    private fun showTip(message: String) {
        tvTip.text = message
    }
}
