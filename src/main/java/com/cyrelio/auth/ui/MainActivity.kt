/*
 * Entry screen whose auth button either opens the order input screen at once, when
 * AppConfigService reports a valid cached config, or first fetches and caches the config in a
 * coroutine tied to this activity's lifecycle. During the fetch the button is disabled and the
 * progress bar shown, for at most 8 seconds. Each path into the order screen resets AuthSession
 * first.
 */
package com.cyrelio.auth.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cyrelio.auth.config.AppConfigService
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.read.demo.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * 首页Activity：认证按钮入口
 * 点击后加载配置并跳转到下单查询界面（OrderInputActivity）
 */
class MainActivity : AppCompatActivity() {

    private lateinit var btnAuth: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnAuth = findViewById(R.id.btnAuth)
        // Typed nullable, so a layout without this view still works: every use below goes through
        // a safe call.
        val progressBar = findViewById<ProgressBar?>(R.id.progressBar)

        btnAuth.setOnClickListener {
            if (hasConfigCache()) {
                // 有缓存：直接进入下单查询界面
                gotoOrderInput()
            } else {
                // 无缓存：从服务器拉取配置，成功后进入
                fetchConfigThenProceed(progressBar)
            }
        }
    }

    /**
     * 检查本地是否有有效的配置缓存
     */
    private fun hasConfigCache(): Boolean {
        return AppConfigService.get(applicationContext).isValid()
    }

    /**
     * 跳转到下单查询界面
     */
    private fun gotoOrderInput() {
        AuthSession.reset()
        startActivity(Intent(this, OrderInputActivity::class.java))
    }

    /**
     * 从服务器拉取配置，成功后跳转下单查询界面
     */
    private fun fetchConfigThenProceed(progressBar: ProgressBar?) {
        btnAuth.isEnabled = false
        progressBar?.visibility = View.VISIBLE

        lifecycleScope.launch {
            // A timeout from withTimeout is an Exception too, so a timeout and any thrown fetch
            // error both become false and lead to the toast.
            val success = try {
                withTimeout(8000L) {
                    AppConfigService.fetchAndCache(applicationContext)
                }
            } catch (e: Exception) {
                false
            }

            // The UI is restored before branching, so the button is usable again after both
            // success and failure.
            progressBar?.visibility = View.GONE
            btnAuth.isEnabled = true

            if (success) {
                gotoOrderInput()
            } else {
                Toast.makeText(this@MainActivity, "配置加载失败，请检查网络", Toast.LENGTH_LONG).show()
            }
        }
    }
}
