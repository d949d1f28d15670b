package com.cyrelio.auth

import android.os.Looper
import androidx.core.content.FileProvider
import com.cyrelio.auth.config.AppConfigService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.StubServers

/** Shared by the tests: the stand-in servers, the remote config, and waiting for background work. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in servers once and reloads their data, so each test begins afresh. */
    fun servers() {
        StubServers.start()
        StubServers.reset()
        // FileProvider caches its roots by authority across tests, each of which has a new cacheDir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Fetches, caches and applies the remote config, as the app does two seconds after start. */
    fun config() = assertTrue(runBlocking { AppConfigService.fetchAndCache(app) })

    /** Runs the main looper while background work (network, IO) goes on, until [done] holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        repeat((timeoutMs / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
