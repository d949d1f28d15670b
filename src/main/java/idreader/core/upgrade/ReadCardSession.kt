/*
 * Downloads a firmware image over HTTPS and streams it to a USB card reader in framed packets,
 * reporting progress to a listener. handlePushMessage reads fileName and downloadUrl from a JSON
 * push and passes them to download. download checks both values and fetches the file on a
 * background thread. Then, holding this object's monitor, it stores the path in filePath and calls
 * runUpgrade. runUpgrade sends a query, the data packets, a length-and-checksum frame and a final
 * command, and stops at the first rejected reply. finish always follows: it sends a closing frame,
 * clears the upgrading flag, notifies the listener and deletes the file.
 */
package idreader.core.upgrade

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import app.reader.usb.UsbReader
import com.vallerex.listener.UpgraderListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import idcard.parser.IdCardProtocol
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import kotlin.LazyThreadSafetyMode
import org.json.JSONObject

class ReadCardSession {
    /**
     * Receives startUpgrader, then progress(total, current) before each packet, then
     * complete(success, seconds).
     */
    var listener: UpgraderListener? = null
    /**
     * Set at the start of runUpgrade so finish can report elapsed time.
     */
    private var startTime: Long = 0
    private val tag = "autoUpgrade"

    /*** 自动升级文件路径：升级进行中（持有本对象的锁）时为正在刷写的文件 **/
    private var filePath: String = ""

    companion object {
        /**
         * Created on first use under a lock, so every caller of instance() shares the same object
         * and the same filePath.
         */
        private val autoUpgradeManager: ReadCardSession by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ReadCardSession()
        }

        @JvmStatic
        fun instance(): ReadCardSession {
            return autoUpgradeManager
        }
    }

    /**
     * Written by the upgrade thread and read through isUpgrading from other threads; volatile
     * makes the latest value visible to them.
     */
    @Volatile
    private var upgrading = false

    /*** 下载文件 */
    fun download(context: Context, fileName: String, url: String) {
        //固件只经 https 下载，明文地址可被篡改
        if (!url.startsWith("https://")) {
            LogUtils.e(tag, "自动升级地址无效：$url")
            return
        }

        //获取外部存储目录
        val parentPath: File =
            File(context.getExternalFilesDir("download"), "/autoUpgrade")
        //创建多级目录（若不存在）
        if (!parentPath.exists()) {
            parentPath.mkdirs()
        }

        //自动升级文件全路径（必须位于下载目录内）
        val candidateFile = File(parentPath.absolutePath + File.separator + fileName)
        // Rejects names that resolve outside the folder. For example, "../a.bin" canonicalises to
        // the folder's parent, so it fails the prefix test.
        if (!candidateFile.canonicalPath.startsWith(parentPath.canonicalPath + File.separator)) {
            LogUtils.e(tag, "自动升级文件名无效：$fileName")
            return
        }
        //每次下载用自己的路径，另一条推送不会改动它
        val path = parentPath.absolutePath + File.separator + fileName

        //如果文件已存在，删除
        val destinationFile = File(path)
        if (destinationFile.exists() && destinationFile.isFile) {
            destinationFile.delete()
        }


        // The network transfer runs off the calling thread. A null input stream leaves the thread
        // without upgrading, though finally still deletes the file.
        Thread {
            try {
                LogUtils.e(tag, "自动升级文件下载--start-->：$url")

                //1.获取远程文件链接的 URL，并连接
                val connection = URL(url).openConnection()
                connection.connect()
                //2.获取输入流（远程文件），5.出错时也释放资源
                (connection.getInputStream() ?: return@Thread).use { inputStream ->
                    //3.新建用于保存文件的 OutputStream（目标文件）
                    FileOutputStream(path).use { outputStream ->
                        //4.读取、写入数据
                        val buffer = ByteArray(1024)
                        var len: Int
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while (inputStream.read(buffer).also { len = it } != -1) {
                            outputStream.write(buffer, 0, len)
                        }
                    }
                }

                LogUtils.e(tag, "自动升级文件下载成功：$path")

                // runUpgrade locks the same monitor, so the nested call re-enters it. Another
                // download cannot replace filePath between the assignment and the flash.
                synchronized(this@ReadCardSession) {
                    filePath = path
                    runUpgrade()
                }
            } catch (e: Exception) {
                LogUtils.e(tag, "自动升级文件下载失败：${e.message}")
            } finally {
                // By this point finish has normally deleted the file already; this also removes a
                // partial file after a failed download.
                if (destinationFile.exists() && destinationFile.isFile) {
                    destinationFile.delete()
                }
            }
        }.start()
    }

    /**
     * The whole sequence holds the object's lock, so two upgrades never interleave on the reader.
     */
    @Synchronized
    fun runUpgrade() {
        // 出错时回复空帧，流程正常结束（无论升级结果）时回复结束指令
        val endCmd = byteArrayOf(0xA0.toByte(), 1, 5)
        // Stays empty if an exception escapes, so finish then sends a frame with an empty payload
        // instead of the end command.
        var replyData = byteArrayOf()
        var success = false
        try {
            startTime = SystemClock.elapsedRealtime()
            upgrading = true
            listener?.startUpgrader()
            val payload = byteArrayOf(0xA0.toByte(), 1, 1)
            var paylen = 240 //默认每包能发送240字节有效数据
            val maxLen: Int
            val fileInputStream = FileInputStream(filePath)
            val infile = ByteArrayOutputStream()
            val buf = ByteArray(2048)
            var numread: Int
            while (fileInputStream.read(buf).also { numread = it } != -1) {
                infile.write(buf, 0, numread)
            }
            val data = infile.toByteArray()  //自动升级固件数据
            LogUtils.i(tag, data.size)
            fileInputStream.close()
            infile.close()

            var bCmdFrame: ByteArray =
                IdCardProtocol.buildCommandFrameB(payload)
            var result: ByteArray =
                UsbReader.Holder.get().exchange(bCmdFrame, 64, 300)
            // Every reply here counts as accepted only if it has at least 10 bytes and byte 9
            // equals 0x90.
            if (result.size >= 10 && result[9] == 0x90.toByte()) {
                // Bytes 10 and 11 form a big-endian length. For example, 0x00 0xC8 gives 200,
                // which is below 240, so each packet carries 48 bytes instead.
                maxLen =
                    (result[10].toInt() shl 8 and 0xffff) + (result[11].toInt() and 0xff) //升级允许的单包最大长度
                LogUtils.i(tag, "升级允许的单包最大长度：$maxLen")
                if (maxLen < 240) {
                    paylen = 48
                }
            } else {
                LogUtils.e(tag, BytesUtils.bytesToHexString(result))
                replyData = endCmd
                return
            }
            // Ceiling division. For example, 1000 bytes at 240 per packet gives 4 full packets
            // plus one packet of 40 bytes, so 5 in total. An empty file gives 0 packets, and the
            // code goes straight to the length frame.
            val pack = data.size / paylen + (if (data.size % paylen == 0) 0 else 1)
            LogUtils.i(
                tag,
                "" + pack + " 每包有效数据长度：" + paylen
            ) // 基于有效数据长度计算包数（总包数不包含协议指令和安全码的长度）
            var offset = 0
            for (i in 0 until pack) {
                listener?.progress(pack, i + 1)
                val pdata = data.copyOfRange(offset, Math.min(data.size, offset + paylen)) // 获取当前包的有效数据
                // 构建发送包
                LogUtils.i(
                    tag,
                    "" + pack + " 当前发送包序号：" + (i + 1) + " 包有效数据长度：" + pdata.size + "" + i % 256
                )
                // The sequence byte is the packet index modulo 256, so it wraps from 255 back to 0
                // on large images.
                var sendcmd =
                    byteArrayOf(0xA0.toByte(), 1, 2, (i % 256).toByte())
                sendcmd = sendcmd.plus(pdata)
                bCmdFrame = IdCardProtocol.buildCommandFrameB(sendcmd)

                //发送命令并读取返回
                result = UsbReader.Holder.get().exchange(bCmdFrame, 64, 300)
                if (result.size < 10 || result[9] != 0x90.toByte()) {
                    LogUtils.e(
                        tag,
                        BytesUtils.bytesToHexString(result)
                    )
                    replyData = endCmd
                    return
                }
                // The offset is advanced only after the reader accepts the packet; a rejection
                // returns before this point.
                offset += paylen
            }
            var dataLeng = IdCardProtocol.intToFixedBytes(data.size, 4)
            val sumbuf = IdCardProtocol.computeChecksum(data)
            // The four length bytes are sent in the opposite order from the one intToFixedBytes
            // returns, and the checksum follows them.
            dataLeng = dataLeng.reversedArray()
            val sendcmd = byteArrayOf(0xA0.toByte(), 1, 3).plus(dataLeng).plus(sumbuf)
            bCmdFrame = IdCardProtocol.buildCommandFrameB(sendcmd)
            LogUtils.i(tag, BytesUtils.bytesToHexString(bCmdFrame))

            //发送命令并读取返回
            result = UsbReader.Holder.get().exchange(bCmdFrame, 64, 300)
            if (result.size < 10 || result[9] != 0x90.toByte()) {
                LogUtils.e(
                    tag,
                    BytesUtils.bytesToHexString(result)
                )
                replyData = endCmd
                return
            }
            bCmdFrame = IdCardProtocol.buildCommandFrameB(byteArrayOf(0xA0.toByte(), 1, 4))
            result = UsbReader.Holder.get().exchange(bCmdFrame, 64, 100)
            // Only this last reply decides success. Earlier rejections return with success still
            // false.
            success = result.size >= 10 && result[9] == 0x90.toByte()
            if (!success) {
                LogUtils.e(
                    tag,
                    BytesUtils.bytesToHexString(result)
                )
            }
            // Reaching here means the flow completed, so the end command is sent whether the final
            // step passed or not.
            replyData = endCmd
        } catch (e: Exception) {
            LogUtils.e(tag, "自动升级失败：${e.message}")
        } finally {
            //升级完成
            finish(replyData, success)
        }
    }


    /**
     * Runs from runUpgrade's finally, so it runs on success, on rejection and on exception.
     */
    private fun finish(replyData: ByteArray, success: Boolean) {
        val frame = IdCardProtocol.buildCommandFrameB(replyData)
        UsbReader.Holder.get().write(frame)
        upgrading = false
        // Whole seconds, truncated. For example, 12900 ms gives "12".
        val time = ((SystemClock.elapsedRealtime() - startTime) / 1000).toString()
        LogUtils.i(tag, time)
        listener?.complete(success, time)
        //删除文件
        val destinationFile = File(filePath)
        if (destinationFile.exists() && destinationFile.isFile) {
            destinationFile.delete()
        }
    }

    fun handlePushMessage(context: Context, jsonStr: String) {
        try {
            LogUtils.e(tag, "自动升级推送消息：$jsonStr")
            val json = JSONObject(jsonStr)
            val fileName = json.optString("fileName", "")
            val downloadUrl = json.optString("downloadUrl", "")
            // optString falls back to an empty string, so a missing key also ends here without
            // downloading. Parse errors are caught and dropped.
            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(downloadUrl)) return

            download(context, fileName, downloadUrl)
        } catch (e: Exception) {
        }
    }

    /**
     * Lets callers check whether a flash is in progress without taking the lock that runUpgrade
     * holds.
     */
    fun isUpgrading() = upgrading
}
