package com.vallerex.utils

import com.cyrelio.auth.TestSupport
import com.vallerex.listener.LogcatListener
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LogUtilsTest {
    @Test fun fileLogBuffersFlushesAndKeepsOnlyTodaysFile() {
        val dir = File(TestSupport.app.filesDir, "log")
        val today = File(dir, SimpleDateFormat("yyyy-MM-dd").format(Date()) + "_readLog.txt")
        LogUtils.isLogToFile(true)
        LogUtils.close() // drops what is buffered
        LogUtils.logFlushSync() // restarts the 5 s window
        LogUtils.setLogPath(dir.path)
        LogUtils.i("T", "first")
        assertFalse(today.exists())
        // a line more than 5 s after the last save flushes the buffer
        ShadowSystemClock.advanceBy(Duration.ofMillis(5001))
        LogUtils.i("T", "second")
        TestSupport.waitUntil("flush after 5 s") { today.exists() && "second" in today.readText() }
        assertTrue(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d{3}: T : \\[ .*] first \n").containsMatchIn(today.readText()))
        // a buffer of 2048 characters flushes at once
        LogUtils.i("T", "x".repeat(2048))
        TestSupport.waitUntil("flush when full") { "x".repeat(2048) in today.readText() }
        // close discards the buffer; the next flush reopens the file
        LogUtils.i("T", "lost")
        LogUtils.close()
        LogUtils.i("T", "third")
        LogUtils.logFlushSync()
        assertTrue("third" in today.readText() && "lost" !in today.readText())
        // an hour later a line sweeps other days' logs
        val old = File(dir, "2000-01-01_readLog.txt").apply { writeText("old") }
        val other = File(dir, "notes.txt").apply { writeText("keep") }
        ShadowSystemClock.advanceBy(Duration.ofHours(3))
        LogUtils.i("T", "later")
        TestSupport.waitUntil("sweep") { !old.exists() }
        assertTrue(other.exists() && today.exists())
    }

    @Test fun listenersGetLinesWhileShown() {
        val got = mutableListOf<Pair<String, String>>()
        val listener = LogcatListener { tag, log -> got += tag to log }
        LogUtils.setOnLogListener(listener)
        LogUtils.i("T", "hidden")
        assertEquals(0, got.size)
        LogUtils.isShowLog(true)
        try {
            LogUtils.i("T", "shown")
            assertEquals("T", got.single().first)
            assertTrue(got.single().second.let { it.startsWith("[ (") && it.endsWith(" ] shown") })
            // JSON: top border, header with the formatted JSON, bottom border; bad JSON becomes an error line with the text
            LogUtils.json("J", """{"a":1}""")
            assertEquals(listOf('╔', '║', '╚'), got.drop(1).map { it.second[0] })
            assertTrue("\"a\": 1" in got[2].second)
            LogUtils.json("J", "{bad")
            assertTrue(got.last().second.endsWith("{bad"))
            // a listener may remove itself in its callback
            LogUtils.setOnLogListener(object : LogcatListener {
                override fun onLog(tag: String, log: String) = LogUtils.removeOnLogListener(this)
            })
            LogUtils.i("T", "once")
            LogUtils.removeOnLogListener(listener)
            LogUtils.i("T", "after")
            assertEquals(6, got.size)
        } finally {
            LogUtils.isShowLog(false)
            LogUtils.removeOnLogListener(listener)
        }
    }
}
