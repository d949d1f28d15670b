/*
 * Logs through a singleton: each call builds a header from the caller's stack frame, passes the
 * text to registered listeners when display is on, and appends it to an in-memory buffer when file
 * logging is on. The buffer is written to a per-day file once it holds 2048 characters or 5
 * seconds have passed, by logFlushSync, which shares the object lock with close. JSON messages are
 * pretty-printed, framed by two fixed lines and cut into 3200-character pieces. About once an
 * hour, older day files are deleted. Nothing reaches disk until setLogPath or isLogToFile with a
 * context has set the directory.
 */
package com.vallerex.utils

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.LogcatListener
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 默认此日志工具类是单例的。
 */
object LogUtils {

    //region 静态成员变量
    const val DEFAULT_MESSAGE = "execute"

    //日志等级，含Json等级
    const val V: Int = 1
    /**
     * printLog only checks whether the level equals JSON; V through A are all handled alike, and
     * the level value never appears in the output.
     */
    const val D: Int = 2
    const val I: Int = 3
    const val W: Int = 4
    const val E: Int = 5
    const val A: Int = 6
    const val JSON: Int = 7

    //是否显示日志
    private var IS_SHOW_LOG: Boolean = false

    //是否记录日志到本地文件夹
    private var IS_LOG_FILE: Boolean = true

    //日志格式化
    // SimpleDateFormat is not thread safe, so each use gets its own instance.
    private val formatDate: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)

    /**
     * Gives the millisecond timestamp that starts each buffered file line.
     */
    private val formatDateTime: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINESE)

    //文件存储位置
    private var filesDir: String = ""

    //Json格式化缩进字符数
    const val JSON_INDENT: Int = 4

    //内存中的日志达到此长度时写入文件
    const val BUFFER_SIZE: Int = 2048

    //系统默认换行符
    val LINE_SEPARATOR: String = System.getProperty("line.separator")

    //文件操作流对象
    var mFileOutputStream: FileOutputStream? = null

    /**
     * Starts at object creation, so a time-based flush needs at least 5000 ms after that unless
     * the buffer fills first; logFlushSync resets it.
     */
    private var lastSaveLogTime = AtomicLong(SystemClock.elapsedRealtime())

    /**
     * Also starts at object creation, so the first deletion pass comes over an hour after the
     * singleton is created.
     */
    private var lastDelLogTime = AtomicLong(SystemClock.elapsedRealtime())

    //string 拼接类
    private val stringBuffer = StringBuffer()
    //endregion

    //region 监听log日志数据
    private val logListener = CopyOnWriteArrayList<LogcatListener>()

    /**
     * Listeners run synchronously on the logging thread, in the order they were added. The list is
     * copied on write, so a listener may be added or removed while another thread logs, or remove
     * itself in its callback.
     */
    private fun notifyLogListeners(tag: String, logStr: String) {
        logListener.forEach {
            it.onLog(tag, logStr)
        }
    }
    //endregion

    private fun writeLogToFile(tag: String, content: String) {
        // With file logging off or no directory yet, the text is dropped, not kept for later, and
        // the finally block's deletion check does not run.
        if (!IS_LOG_FILE || filesDir.isEmpty()) return
        try {
            val date = formatDateTime.format(Date())
            stringBuffer.append("$date: $tag : $content \n")
            // Keeps buffering while under 2048 characters and within 5000 ms of the last save; for
            // example, a 300-character buffer 6000 ms after the last save is flushed.
            if (stringBuffer.length < BUFFER_SIZE
                && SystemClock.elapsedRealtime() - lastSaveLogTime.get() <= 5000
            ) {
                return
            }
            // The flush goes through launch instead of running here; lastSaveLogTime only changes
            // when logFlushSync finishes, so calls before then can launch more flushes, which
            // return early on an empty buffer.
            RxLifeScope()
                .launch({ logFlushSync() })
        } catch (e: Exception) {
        } finally {
            //使用系统时间戳，防止用户紧急调整时间，导致删除日志异常
            if (SystemClock.elapsedRealtime() - lastDelLogTime.get() > 3600000) {
                // The timestamp is set before the launch, so calls in the next hour skip the
                // deletion; the finally block runs even after the early return on a small buffer.
                lastDelLogTime.set(SystemClock.elapsedRealtime())
                RxLifeScope()
                    .launch({
                        //删除当天以外的日志文件
                        val todayFileName = formatDate.format(Date()) + "_readLog.txt"
                        // listFiles gives null if the directory is missing or unreadable, and then
                        // nothing is deleted.
                        File(filesDir).listFiles()?.forEach {
                            // Only names ending in the log suffix are removed, so other files in
                            // the directory stay; today's name is built the same way as in
                            // logFlushSync.
                            if (it.name.endsWith("_readLog.txt") && it.name != todayFileName) {
                                it.delete()
                            }
                        }
                    })
            }
        }
    }

    /**
     * 此方法是为了统一调用自定义的日志代码
     */
    private fun printLog(type: Int, tagStr: String?, objectMsg: Any?) {
        //日志是否展示
        if (!IS_SHOW_LOG && !IS_LOG_FILE) return
        // Index 4 assumes one public wrapper such as d() between the caller and printLog; any
        // other call depth reports a different frame.
        val stackTrace = Thread.currentThread().stackTrace[4]
        val fileName = stackTrace.fileName ?: ""
        val method = stackTrace.methodName ?: ""
        val lineNumber = stackTrace.lineNumber
        // With no tag, the caller's source file name becomes the tag.
        val tags = tagStr ?: fileName
        val builderContent = StringBuilder().apply {
            // Upper-cases the first letter of the method name, so "onCreate" shows as "OnCreate".
            append(method.substring(0, 1).uppercase(Locale.ROOT))
            append(method.substring(1))
        }.toString()
        //消息头
        var headContent: String = "[ ($fileName:$lineNumber)#$builderContent ] "
        //消息体
        val msg: String = objectMsg?.toString() ?: "Log with null Object"
        //Json日志的消息体单独格式化输出
        if (type != JSON) headContent += msg
        when (type) {
            JSON -> {
                // A null message has already become a non-empty placeholder, so only an empty
                // string reaches this branch; listeners get the bare header.
                if (TextUtils.isEmpty(msg)) {
                    if (IS_SHOW_LOG) notifyLogListeners(tags, headContent)
                    if (IS_LOG_FILE) writeLogToFile(tags, "Empty or Null json content")
                    return
                }
                // If the text starts with neither a brace nor a bracket, message stays null and
                // "null" follows the header.
                var message: String? = null
                try {
                    when {
                        msg.startsWith("{") -> message = JSONObject(msg).toString(JSON_INDENT)
                        msg.startsWith("[") -> message = JSONArray(msg).toString(JSON_INDENT)
                    }
                } catch (exception: JSONException) {
                    // Bad JSON is logged at error level as the parser message followed by the raw
                    // text, and nothing else is emitted for this call.
                    e(tags, """${exception.message}$msg""".trimIndent())
                    return
                }
                // The fixed opening line goes out before any JSON content, and the closing line at
                // the end after all pieces.
                printLine(tags, true)
                // The header sits on its own first line, followed by the indented JSON.
                val jsonLines = headContent + LINE_SEPARATOR + message
                val jsonContent = StringBuilder()
                for (line: String in jsonLines.split(LINE_SEPARATOR).toTypedArray()) {
                    jsonContent.append("║ ").append(line).append(LINE_SEPARATOR)
                }
                // Output is split into 3200-character pieces. For a length of 7000 the pieces are
                // [0,3200), [3200,6400) and [6400,7000), and the loop stops once count reaches
                // (7000 - 1) / 3200 = 2, so a length of 6400 gives two pieces and no empty third.
                if (jsonContent.toString().length > 3200) {
                    //分段输出日志,每次输出3200个字符
                    var startIndex: Int
                    var count = 0
                    // Only the file gets this length line; listeners get the header instead.
                    val logTitle = "jsonContent.length = " + jsonContent.toString().length
                    // Listeners get the header, then each piece of the formatted JSON, as the file
                    // does.
                    if (IS_SHOW_LOG) notifyLogListeners(tags, headContent)
                    if (IS_LOG_FILE) writeLogToFile(tags, logTitle)
                    while (true) {
                        // The end index of the current piece, which is also the start of the next.
                        startIndex = (count + 1) * 3200
                        val jsonLogStr: String
                        // The last piece runs to the end of the text, so it may be shorter than
                        // 3200.
                        if (startIndex >= jsonContent.toString().length) {
                            jsonLogStr =
                                jsonContent.toString().substring(count * 3200)
                            if (IS_SHOW_LOG) {
                                notifyLogListeners(tags, jsonLogStr)
                            }
                        } else {
                            jsonLogStr = jsonContent.toString().substring(count * 3200, startIndex)
                            if (IS_SHOW_LOG) {
                                notifyLogListeners(tags, jsonLogStr)
                            }
                        }
                        // Each piece is buffered as a separate timestamped line.
                        if (IS_LOG_FILE) writeLogToFile(tags, jsonLogStr)
                        if (count >= (jsonContent.toString().length - 1) / 3200) break

                        count++
                    }
                } else {
                    // At 3200 characters or fewer, the whole block goes out as one entry.
                    if (IS_SHOW_LOG) {
                        notifyLogListeners(tags, jsonContent.toString())
                    }
                    if (IS_LOG_FILE) writeLogToFile(tags, jsonContent.toString())
                }
                printLine(tags, false)
            }

            else -> {
                // Non-JSON levels send one entry: the header with the message appended.
                if (IS_SHOW_LOG) notifyLogListeners(tags, headContent)
                if (IS_LOG_FILE) writeLogToFile(tags, headContent)
            }
        }
    }

    /**
     * Sends one of two fixed strings, chosen by isTop, to listeners and the file.
     */
    private fun printLine(tag: String, isTop: Boolean) {
        val line =
            if (isTop) "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
            else "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
        if (IS_SHOW_LOG) notifyLogListeners(tag, line)
        if (IS_LOG_FILE) writeLogToFile(tag, line)
    }

    /**
     * 是否展示日志
     */
    fun isShowLog(isShowLog: Boolean) {
        // Only gates listener output; file logging is controlled separately by isLogToFile.
        this.IS_SHOW_LOG = isShowLog
    }

    /**
     * 是否记录日志到本地文件
     */
    fun isLogToFile(isLogToFile: Boolean, context: Context? = null) {
        // The flag applies even without a context; if no directory was set before, writes stay
        // dropped.
        this.IS_LOG_FILE = isLogToFile
        context?.apply {
            // The folder name is passed to getExternalFilesDir, which can return null, for example
            // when external storage is unavailable; then filesDir is left as it is.
            getExternalFilesDir("zrgkreadcardlog")?.apply {
                if (!exists()) {
                    val mkdirs: Boolean = mkdirs()
                    // filesDir is still empty here on a first call, so these info lines reach only
                    // listeners, not the file.
                    i("创建日志目录2：$mkdirs")
                    i("日志目录2：$filesDir")
                }
                // A directory set earlier by setLogPath or a previous call is kept; only an empty
                // filesDir is filled in.
                if (this@LogUtils.filesDir.isEmpty()) this@LogUtils.filesDir = absolutePath ?: ""
            }
        }
    }

    /**
     * verbose级别日志
     */
    fun v(tag: String?, msg: String?) = printLog(V, tag, msg)

    /**
     * verbose级别日志
     */
    fun v(msg: Any?) = printLog(V, null, msg)

    /**
     * verbose级别日志
     */
    fun v() = printLog(V, null, DEFAULT_MESSAGE)

    /**
     * debug级别日志
     */
    fun d(tag: String?, msg: Any?) = printLog(D, tag, msg)

    /**
     * debug级别日志
     */
    fun d(msg: Any?) = printLog(D, null, msg)

    /**
     * debug级别日志
     */
    fun d() = printLog(D, null, DEFAULT_MESSAGE)

    /**
     * info级别日志
     */
    fun i(tag: String?, msg: Any?) = printLog(I, tag, msg)

    /**
     * info级别日志
     */
    fun i(msg: Any?) = printLog(I, null, msg)

    /**
     * info级别日志
     */
    fun i() = printLog(I, null, DEFAULT_MESSAGE)

    /**
     * warn级别日志
     */
    fun w(tag: String?, msg: Any?) = printLog(W, tag, msg)

    /**
     * warn级别日志
     */
    fun w(msg: Any?) = printLog(W, null, msg)

    /**
     * warn级别日志
     */
    fun w() = printLog(W, null, DEFAULT_MESSAGE)

    /**
     * error级别日志
     */
    fun e(tag: String?, msg: Any?) = printLog(E, tag, msg)

    /**
     * error级别日志
     */
    fun e(msg: Any?) = printLog(E, null, msg)

    /**
     * error级别日志
     */
    fun e() = printLog(E, null, DEFAULT_MESSAGE)

    /**
     * assert级别日志
     */
    fun a(tag: String?, msg: Any?) = printLog(A, tag, msg)

    /**
     * assert级别日志
     */
    fun a(msg: Any?) = printLog(A, null, msg)

    /**
     * assert级别日志
     */
    fun a() = printLog(A, null, DEFAULT_MESSAGE)

    /**
     * json级别日志
     */
    fun json(tag: String?, jsonFormat: String?) = printLog(JSON, tag, jsonFormat)

    /**
     * json级别日志
     */
    fun json(jsonFormat: String?) = printLog(JSON, null, jsonFormat)

    /**
     * Empty until setLogPath or isLogToFile with a context has run.
     */
    fun getLogPath(): String {
        return filesDir
    }

    /**
     * 设置自己的项目里Log日志文件存储位置
     *
     * @param path 地址
     */
    fun setLogPath(path: String) {
        // An empty path is ignored and the current directory stays.
        if (path.isNotEmpty()) {
            File(path).apply {
                if (!exists()) {
                    val mkdirs: Boolean = mkdirs()
                    // Logged before filesDir changes, so this line goes to the previous
                    // directory's buffer, if any.
                    i("自己设置的日志目录创建：$mkdirs")
                }
                // Replaces any earlier directory outright; the open stream still points at the old
                // file until a new day's file is created or close resets it.
                filesDir = absolutePath ?: ""
                i("自己设置的日志目录：$filesDir")
            }
        }
    }

    /**
     * 添加log监听事件
     */
    fun setOnLogListener(listener: LogcatListener?) {
        listener?.let {
            // The same listener added twice is called twice per entry.
            logListener.add(it)
        }
    }

    /**
     * 移除log监听事件
     */
    fun removeOnLogListener(listener: LogcatListener?) {
        listener?.let {
            // Removes one occurrence, so a listener added twice needs two removals.
            logListener.remove(it)
        }
    }

    /**
     * 关闭日志文件流，并清空内存中尚未写入的日志
     */
    @Synchronized
    fun close() {
        // Shares the object lock with logFlushSync, so it cannot close the stream in the middle of
        // a flush.
        try {
            mFileOutputStream?.close()
            mFileOutputStream = null
            // Text not yet flushed is discarded, not written.
            stringBuffer.setLength(0)
        } catch (e: Exception) {
        }
    }

    /**
     * 刷新log记录内存中的日志数据到文件中
     */
    @Synchronized
    fun logFlushSync() {
        try {
            // The finally block still resets the save timer on this early return.
            if (stringBuffer.isEmpty()) return
            // One file per calendar day, named by the date format plus the suffix that the hourly
            // deletion matches.
            val file = File(
                filesDir + File.separator + formatDate.format(
                    Date()
                ) + "_readLog.txt"
            )
            // A newly created file means the day has changed, so the old stream is closed and
            // replaced; an existing file keeps the current stream when one is open.
            if (!file.exists() && file.createNewFile()) {
                mFileOutputStream?.close()
                mFileOutputStream = FileOutputStream(file, true)
            } else if (mFileOutputStream == null) {
                mFileOutputStream = FileOutputStream(file, true)
            }
            // The buffer is cleared before the write, so text from a failed write is lost. Reading
            // and clearing hold the buffer's lock, so a line appended meanwhile is not erased.
            val bytes = synchronized(stringBuffer) {
                stringBuffer.toString().also { stringBuffer.setLength(0) }
            }.toByteArray(Charsets.UTF_8)
            // The stream is opened in append mode, so each flush adds to the end of the day's
            // file.
            mFileOutputStream?.write(bytes)
        } catch (e: Exception) {
            // On failure the stream is dropped and the buffer cleared, so the next flush reopens
            // the file.
            close()
        } finally {
            // Runs after both success and failure, so a failing flush is not retried for another
            // 5000 ms unless the buffer fills.
            lastSaveLogTime.set(SystemClock.elapsedRealtime())
        }
    }
}
