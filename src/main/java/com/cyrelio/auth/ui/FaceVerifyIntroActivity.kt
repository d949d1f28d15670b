/*
 * Runs the intro screen for face video verification. It launches a recording screen, keeps the
 * returned video path, and shows a preview with submit and retry actions; submit passes the path
 * to the view model. Both the recording result and the saved instance state set videoPath and
 * switch the layout through showPreview, and resetToIntro switches it back. The view model's
 * LiveData drives the loading overlay, error toasts and, on completion, the move to the result
 * screen.
 */
package com.cyrelio.auth.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.cyrelio.auth.ui.viewmodel.FaceVideoViewModel
import com.cyrelio.read.demo.R
import java.io.File

class FaceVerifyIntroActivity : AppCompatActivity() {

    private lateinit var cardTips: View
    private lateinit var previewContainer: FrameLayout
    private lateinit var btnStart: Button
    private lateinit var rowActions: View
    private lateinit var btnSubmit: Button
    private lateinit var btnRetry: Button
    private lateinit var loadingOverlay: View

    private val viewModel: FaceVideoViewModel by viewModels()
    private var videoPath: String? = null

    /**
     * A result is accepted only with RESULT_OK and a non-empty "video_path" extra. A cancelled
     * recording leaves the current screen state as it was.
     */
    private val recordLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val path = result.data?.getStringExtra("video_path")
        if (result.resultCode == Activity.RESULT_OK && !path.isNullOrEmpty()) {
            videoPath = path
            showPreview()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_verify_intro)

        cardTips = findViewById(R.id.cardTips)
        previewContainer = findViewById(R.id.previewContainer)
        btnStart = findViewById(R.id.btnStart)
        rowActions = findViewById(R.id.rowActions)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnRetry = findViewById(R.id.btnRetry)
        loadingOverlay = findViewById(R.id.loadingOverlay)

        // Size the preview height relative to its measured width
        previewContainer.post {
            val params = previewContainer.layoutParams
            // Height is 56% of width, so a 1000 px wide container gets 560 px. The code runs in
            // post so that the width has been measured, since it is still 0 before layout.
            params.height = (previewContainer.width * 0.56f).toInt()
            previewContainer.layoutParams = params
        }

        btnStart.setOnClickListener { launchRecordDelayed() }
        btnRetry.setOnClickListener {
            resetToIntro()
            launchRecordDelayed()
        }
        btnSubmit.setOnClickListener {
            // Does nothing until a recording has set a path.
            videoPath?.let { path -> viewModel.submitVideo(path) }
        }

        viewModel.loading.observe(this) { loading ->
            loadingOverlay.visibility = if (loading) View.VISIBLE else View.GONE
        }
        viewModel.error.observe(this) { msg ->
            msg?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }
        viewModel.complete.observe(this) { ok ->
            if (ok) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing ResultActivity in the task instead
                // of stacking a new one. finish then drops this screen from the back stack.
                startActivity(Intent(this, ResultActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                finish()
            }
        }

        // The path is restored only if the file still exists, so no preview is shown for a
        // recording that is gone.
        savedInstanceState?.getString(STATE_VIDEO_PATH)?.let { path ->
            if (File(path).exists()) {
                videoPath = path
                showPreview()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        videoPath?.let { outState.putString(STATE_VIDEO_PATH, it) }
    }

    /**
     * Both buttons are disabled for 300 ms and re-enabled just before launch, so quick repeated
     * taps cannot start the recorder more than once.
     */
    private fun launchRecordDelayed() {
        btnStart.isEnabled = false
        btnRetry.isEnabled = false
        btnStart.postDelayed({
            btnStart.isEnabled = true
            btnRetry.isEnabled = true
            recordLauncher.launch(Intent(this, FaceVerifyActivity::class.java))
        }, 300L)
    }

    private fun showPreview() {
        cardTips.visibility = View.GONE
        previewContainer.visibility = View.VISIBLE
        btnStart.visibility = View.GONE
        rowActions.visibility = View.VISIBLE
    }

    private fun resetToIntro() {
        previewContainer.visibility = View.GONE
        cardTips.visibility = View.VISIBLE
        rowActions.visibility = View.GONE
        btnStart.visibility = View.VISIBLE
        // Clearing the path turns submit into a no-op until a new recording comes back.
        videoPath = null
    }

    companion object {
        private const val STATE_VIDEO_PATH = "video_path"
    }
}
