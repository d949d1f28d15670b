// Stand-in for androidx.camera.core.ImageCapture (CameraX; not served by any registry):
// takePicture writes a plain solid-colour 4:3 JPEG instead of a camera frame.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }

    class Builder {
        /**
         * Both setters ignore their argument and return the same builder, whereas CameraX's
         * builder sets the capture mode and target aspect ratio of the ImageCapture it builds.
         */
        fun setCaptureMode(captureMode: Int) = this
        fun setTargetAspectRatio(aspectRatio: Int) = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            try {
                val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.GRAY)
                FileOutputStream(outputFileOptions.file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            } catch (e: IOException) {
                callback.onError(ImageCaptureException("Failed to write ${outputFileOptions.file}", e))
                return@execute
            }
            callback.onImageSaved(OutputFileResults())
        }
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
