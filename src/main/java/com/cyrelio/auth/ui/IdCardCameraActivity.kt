/*
 * Shows a back-camera preview for photographing one side of an ID card and returns the saved
 * JPEG's path to the caller. onCreate reads which side was requested and labels the screen. It
 * then starts the camera at once if CAMERA permission is already held, or after the permission
 * launcher grants it. startCamera binds a 4:3 preview and an ImageCapture use case and stores the
 * capture in imageCapture; capture() does nothing until that has happened. A successful save
 * returns RESULT_OK with EXTRA_PHOTO_PATH and finishes; a failure re-enables the button so the
 * user can try again.
 */
package com.cyrelio.auth.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.cyrelio.read.demo.R
import java.io.File
import java.util.concurrent.Executors

class IdCardCameraActivity : AppCompatActivity() {

    companion object {
        /**
         * The caller passes EXTRA_SIDE as SIDE_FRONT or SIDE_BACK, and the result intent carries
         * the file path under EXTRA_PHOTO_PATH.
         */
        const val EXTRA_SIDE = "side"
        const val EXTRA_PHOTO_PATH = "photo_path"
        const val SIDE_FRONT = "front"
        const val SIDE_BACK = "back"
    }

    private lateinit var previewView: PreviewView
    private lateinit var btnCapture: Button
    private lateinit var tvStatus: TextView
    /**
     * Null until the provider listener in startCamera runs, and capture() returns early while it
     * is null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * takePicture writes the file and runs its callbacks on this one background thread, which
     * onDestroy shuts down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Any value other than SIDE_FRONT shows the back-side label, and the raw value becomes the
     * file name prefix.
     */
    private var side: String = SIDE_FRONT

    /**
     * If any requested permission is denied, a toast is shown and the activity finishes without
     * setResult, so the caller receives RESULT_CANCELED.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        if (perms.values.all { it }) startCamera()
        else { Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show(); finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_card_camera)
        // A missing extra is treated as the front side.
        side = intent.getStringExtra(EXTRA_SIDE) ?: SIDE_FRONT
        previewView = findViewById(R.id.previewView)
        btnCapture = findViewById(R.id.btnCapture)
        tvStatus = findViewById(R.id.tvStatus)
        tvStatus.text = getString(
            if (side == SIDE_FRONT) R.string.id_camera_front else R.string.id_camera_back
        )
        btnCapture.setOnClickListener { capture() }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            permLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        }
    }

    @Suppress("DEPRECATION")
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider is ready, so the view and Toast
        // calls here happen on the UI thread.
        providerFuture.addListener({
            val provider = providerFuture.get()
            // FIT_CENTER letterboxes the whole frame instead of cropping it, so the preview shows
            // everything the 4:3 capture will save.
            previewView.scaleType = PreviewView.ScaleType.FIT_CENTER

            // 预览与拍照使用同一 4:3 宽高比
            val aspect = AspectRatio.RATIO_4_3

            val preview = Preview.Builder().setTargetAspectRatio(aspect).build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }

            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(aspect)
                .build()
            imageCapture = capture

            val selector = CameraSelector.DEFAULT_BACK_CAMERA
            try {
                // Clearing earlier bindings first means a second call to startCamera does not bind
                // the use cases twice.
                provider.unbindAll()
                val camera = provider.bindToLifecycle(this, selector, preview, capture)
                camera.cameraControl.setZoomRatio(1.0f)
            } catch (e: Exception) {
                Toast.makeText(this, "相机启动失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun capture() {
        val capture = imageCapture ?: return
        // The button stays disabled until onError re-enables it or the activity finishes, so
        // captures cannot overlap.
        btnCapture.isEnabled = false
        val dir = File(getExternalFilesDir(null), "auth").apply { mkdirs() }
        // For example, side "front" gives front_<millis>.jpg under the app's external files "auth"
        // folder, and the timestamp keeps repeated shots from overwriting each other.
        val file = File(dir, "${side}_${System.currentTimeMillis()}.jpg")
        val output = ImageCapture.OutputFileOptions.Builder(file).build()
        capture.takePicture(output, executor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // The callbacks arrive on the executor thread, so result and UI work is posted
                // back to the main thread.
                runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_PHOTO_PATH, file.absolutePath))
                    finish()
                }
            }
            override fun onError(exception: ImageCaptureException) {
                runOnUiThread {
                    btnCapture.isEnabled = true
                    Toast.makeText(this@IdCardCameraActivity, "拍照失败：${exception.message}", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }
}
