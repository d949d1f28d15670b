/*
 * Initializes the card-reader SDK, then loads the cached remote config synchronously from
 * preferences. Two seconds later it launches a background coroutine that fetches and caches a
 * fresh config.
 */
package com.cyrelio.auth

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.vallerex.readcard.ReadCardManager
import com.cyrelio.auth.config.AppConfigService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; nothing here cancels it.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()

        // ── 读卡 SDK 初始化
        ReadCardManager.init(this)

        // ── 远程配置初始化 ──
        // 1. 先用 SharedPreferences 缓存的配置快速初始化
        AppConfigService.initFromCache(applicationContext)

        // 2. 延迟 2 秒后在后台拉取最新配置
        Handler(Looper.getMainLooper()).postDelayed({
            // The delay is timed on the main looper, but the fetch runs on an IO thread.
            appScope.launch {
                AppConfigService.fetchAndCache(applicationContext)
            }
        }, 2000)
    }
}
