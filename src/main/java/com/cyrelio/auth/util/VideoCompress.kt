/*
 * Shrinks large local videos with the lightcompressor library and returns either the compressed
 * file's path or the input path unchanged. compressIfNeeded links the library's callback listener
 * to the coroutine through a CompletableDeferred, which each terminal callback completes, and then
 * suspends until it has a value. Every failure route, including exceptions, falls back to the
 * original path.
 */
package com.cyrelio.auth.util

import android.content.Context
import android.net.Uri
import android.util.Log
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.VideoQuality
import com.abedelazizshe.lightcompressorlibrary.config.AppSpecificStorageConfiguration
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import com.abedelazizshe.lightcompressorlibrary.config.VideoResizer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 视频压缩：
 *  - 仅当文件 > 3 MB 时压缩
 *  - 使用 lightcompressor 的 VideoQuality.MEDIUM
 *  - 失败/取消/无输出文件时降级使用原文件
 */
object VideoCompress {
    private const val TAG = "VideoCompress"
    private const val THRESHOLD = 3 * 1024 * 1024L

    suspend fun compressIfNeeded(context: Context, localPath: String): String =
        withContext(Dispatchers.IO) {
            val src = File(localPath)
            // THRESHOLD is 3 MiB, or 3,145,728 bytes, so a file of exactly that size is kept as
            // is. A missing file is also returned unchanged without any attempt to compress it.
            if (!src.exists() || src.length() <= THRESHOLD) return@withContext localPath
            try {
                // Whichever of onSuccess, onFailure or onCancelled fires first completes it, and
                // later completions have no effect. A null value marks a failed or cancelled run.
                val result = CompletableDeferred<String?>()
                val config = Configuration(
                    VideoQuality.MEDIUM,
                    true,
                    null,
                    false,
                    VideoResizer.auto,
                    listOf("att_${System.currentTimeMillis()}"),
                )

                // The application context is handed to the library so the compressor holds no
                // reference to a short-lived caller context such as an Activity.
                val appCtx = context.applicationContext
                VideoCompressor.start(
                    context = appCtx,
                    uris = listOf(Uri.fromFile(src)),
                    storageConfiguration = AppSpecificStorageConfiguration("auth_video"),
                    configureWith = config,
                    listener = object : CompressionListener {
                        override fun onStart(index: Int) {}
                        override fun onProgress(index: Int, percent: Float) {}
                        override fun onSuccess(index: Int, size: Long, path: String?) {
                            result.complete(path)
                        }
                        override fun onFailure(index: Int, failureMessage: String) {
                            Log.w(TAG, "压缩失败: $failureMessage")
                            result.complete(null)
                        }
                        override fun onCancelled(index: Int) {
                            result.complete(null)
                        }
                    }
                )
                // A success whose path is null, or whose path points to no file, falls through to
                // the fallback below.
                result.await()?.let { path ->
                    if (File(path).exists()) {
                        Log.i(TAG, "压缩完成: $path")
                        return@withContext path
                    }
                }
                Log.w(TAG, "压缩未产出文件，降级使用原文件")
                localPath
            } catch (e: Exception) {
                Log.w(TAG, "压缩异常，降级使用原文件: ${e.message}")
                localPath
            }
        }
}
