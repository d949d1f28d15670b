/*
 * Captures a finger-drawn signature, stamps it onto a letter image and uploads both files. Confirm
 * saves the signature JPEG, builds the merged letter JPEG and shows it in a preview overlay. Only
 * a confirm from that overlay hands the two stored paths to the view model. Loading state from the
 * view model locks the buttons, errors show as toasts, and success opens the face verification
 * intro.
 */
package com.cyrelio.auth.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.cyrelio.auth.ui.viewmodel.SignatureViewModel
import com.cyrelio.auth.ui.widget.SignatureView
import com.cyrelio.read.demo.R

import java.io.File
import java.io.FileOutputStream

/**
 * Signature page: sign with the finger (SignatureView). Confirm opens a full-screen preview:
 * the signature is merged onto the commitment letter body (bottom-right) and shown; the user
 * submits from the preview or goes back to re-sign. Submit passes the signature + commitment
 * JPEGs to [SignatureViewModel] and on success moves on to face verification.
 */
class SignatureActivity : AppCompatActivity() {
    /**
     * Scoped to this activity, so its LiveData survives configuration changes and the observers
     * below reattach to the same state.
     */
    private val viewModel: SignatureViewModel by viewModels()

    private lateinit var signatureView: SignatureView
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar

    private lateinit var previewOverlay: View
    private lateinit var ivPreview: ImageView
    private lateinit var btnPreviewBack: Button
    private lateinit var btnPreviewConfirm: Button
    private lateinit var previewProgress: ProgressBar

    /**
     * Both paths are assigned together, and only once both files have been written, so the preview
     * submit sees either a matching pair or nothing.
     */
    private var signaturePath: String? = null
    private var composedPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)

        signatureView = findViewById(R.id.signatureView)
        btnConfirm = findViewById(R.id.btnConfirm)
        progressBar = findViewById(R.id.progressBar)
        previewOverlay = findViewById(R.id.previewOverlay)
        ivPreview = findViewById(R.id.ivPreview)
        btnPreviewBack = findViewById(R.id.btnPreviewBack)
        btnPreviewConfirm = findViewById(R.id.btnPreviewConfirm)
        previewProgress = findViewById(R.id.previewProgress)

        findViewById<Button>(R.id.btnClear).setOnClickListener { signatureView.clear() }
        btnConfirm.setOnClickListener { onConfirm() }
        btnPreviewBack.setOnClickListener { hidePreview() }
        btnPreviewConfirm.setOnClickListener {
            // If either path is still null, the click does nothing and no request is sent.
            val sig = signaturePath ?: return@setOnClickListener
            val composed = composedPath ?: return@setOnClickListener
            viewModel.submit(sig, composed)
        }

        // With the preview open, back just closes it instead of finishing the flow.
        onBackPressedDispatcher.addCallback(this) {
            // The callback stays enabled, so it handles every back press; with no preview open it
            // finishes the activity directly.
            if (previewOverlay.visibility == View.VISIBLE) hidePreview() else finish()
        }

        // Disabling every action button while loading stops a second submit or a re-sign from
        // starting during an upload.
        viewModel.loading.observe(this) { loading ->
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE
            previewProgress.visibility = if (loading) View.VISIBLE else View.GONE
            btnConfirm.isEnabled = !loading
            btnPreviewBack.isEnabled = !loading
            btnPreviewConfirm.isEnabled = !loading
        }
        viewModel.error.observe(this) { msg ->
            if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
        viewModel.success.observe(this) { ok ->
            if (ok) startActivity(
                Intent(this, FaceVerifyIntroActivity::class.java),
            )
        }
    }

    /**
     * Writes a signature file and a letter file on every successful confirm, so re-signing leaves
     * the earlier files in place.
     */
    private fun onConfirm() {
        if (!signatureView.hasDrawn()) {
            Toast.makeText(this, R.string.signature_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // A null bitmap ends the confirm silently, with no toast.
        val bmp = signatureView.getSignatureBitmap() ?: return
        val path = saveSignature(bmp)
        if (path == null) {
            Toast.makeText(this, "签名保存失败", Toast.LENGTH_SHORT).show()
            return
        }
        // The bitmap is passed in memory, not reloaded from the saved JPEG, so the letter gets the
        // undegraded strokes.
        val composed = composeCommitment(bmp)
        if (composed == null) {
            Toast.makeText(this, "承诺书合成失败", Toast.LENGTH_SHORT).show()
            return
        }
        signaturePath = path
        composedPath = composed
        // Decoding the saved file shows the exact JPEG that will be uploaded, compression
        // included.
        ivPreview.setImageBitmap(BitmapFactory.decodeFile(composed))
        previewOverlay.visibility = View.VISIBLE
    }

    private fun hidePreview() {
        previewOverlay.visibility = View.GONE
        // Dropping the drawable releases the decoded preview bitmap until the next confirm decodes
        // a fresh one.
        ivPreview.setImageDrawable(null)
    }

    /** Persists the signature JPEG to app-private storage, returns absolute path or null. */
    private fun saveSignature(bmp: Bitmap): String? = try {
        // Shares the "auth" folder with composeCommitment; mkdirs is a no-op when it already
        // exists.
        val dir = File(getExternalFilesDir(null), "auth").apply { mkdirs() }
        val file = File(dir, "signature_${System.currentTimeMillis()}.jpg")
        // Any I/O or compress exception falls through to the catch and yields null.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file.absolutePath
    } catch (_: Exception) {
        null
    }

    /**
     * Composites [signature] onto the commitment letter body near the bottom-right corner.
     * The signature is drawn MULTIPLY so the white stroke background drops out and only the
     * pen strokes darken the page.
     */
    private fun composeCommitment(signature: Bitmap): String? = try {
        // The decoded resource is immutable, and Canvas needs a mutable bitmap, hence the
        // ARGB_8888 copy; a null decode throws and is caught.
        val letter = BitmapFactory.decodeResource(resources, R.drawable.dx)
            .copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(letter)
        // Signature width and margins are fractions of the letter size.
        val targetW = letter.width * 0.175f
        // Height keeps the signature's aspect ratio, for example letter 1000x1400 and signature
        // 800x400 give targetW 175, targetH 87.5, left 665, top 1130.5.
        val targetH = targetW * signature.height / signature.width
        val left = letter.width - letter.width * 0.16f - targetW
        val top = letter.height - letter.height * 0.13f - targetH
        val dst = RectF(left, top, left + targetW, top + targetH)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        }
        // A null source rect scales the whole signature into dst.
        canvas.drawBitmap(signature, null, dst, paint)

        val dir = File(getExternalFilesDir(null), "auth").apply { mkdirs() }
        val file = File(dir, "commitment_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { letter.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // Recycled only after compress finishes, because the pixels are still needed while
        // encoding.
        letter.recycle()
        file.absolutePath
    } catch (_: Exception) {
        null
    }
}
