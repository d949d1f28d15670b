/*
 * Copies the bytes behind a content Uri into a new file with a random UUID name under a cache
 * subdirectory and returns its absolute path. If the resolver gives a null stream, requireNotNull
 * throws, and the catch turns that into a null result, as it does for any other exception.
 */
package com.cyrelio.auth.util

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Uri → 应用缓存目录文件。失败返回 null。
 *
 * 同步阻塞（基于 ContentResolver），调用方需自行调度线程。
 */
object UriUtil {
    private const val TAG = "UriUtil"

    fun copyUriToCache(context: Context, uri: Uri, dirName: String, ext: String): String? {
        return try {
            val dir = File(context.cacheDir, dirName).apply { mkdirs() }
            val target = File(dir, "${UUID.randomUUID()}.$ext")
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "无法打开输入流: $uri" }
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            target.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "复制 Uri 失败: $uri, ${e.message}")
            null
        }
    }
}
