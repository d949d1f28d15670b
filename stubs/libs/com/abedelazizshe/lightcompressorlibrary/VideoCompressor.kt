// Stand-in for the LightCompressor video library (com.abedelazizshe.lightcompressorlibrary; not served by any registry).
// It does NOT transcode: each source is copied unchanged into the app-specific folder under its configured name.
// Callbacks run on the calling thread, before start returns.
package com.abedelazizshe.lightcompressorlibrary

import android.content.Context
import android.net.Uri
import com.abedelazizshe.lightcompressorlibrary.config.AppSpecificStorageConfiguration
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import java.io.File

enum class VideoQuality { MEDIUM }

interface CompressionListener {
    fun onStart(index: Int)
    fun onProgress(index: Int, percent: Float)
    fun onSuccess(index: Int, size: Long, path: String?)
    fun onFailure(index: Int, failureMessage: String)
    fun onCancelled(index: Int)
}

object VideoCompressor {
    fun start(
        context: Context,
        uris: List<Uri>,
        storageConfiguration: AppSpecificStorageConfiguration,
        configureWith: Configuration,
        listener: CompressionListener,
    ) {
        uris.forEachIndexed { index, uri ->
            listener.onStart(index)
            try {
                val dir = File(context.filesDir, storageConfiguration.subFolderName ?: "").apply { mkdirs() }
                val out = File(dir, "${configureWith.videoNames[index]}.mp4")
                context.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
                listener.onProgress(index, 100f)
                listener.onSuccess(index, out.length(), out.absolutePath)
            } catch (e: Exception) {
                listener.onFailure(index, e.message ?: e.toString())
            }
        }
    }
}
