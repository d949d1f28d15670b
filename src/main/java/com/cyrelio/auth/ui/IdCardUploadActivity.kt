/*
 * Collects front and back ID-card photos and submits both paths through IdCardViewModel. Tapping a
 * box launches IdCardCameraActivity for that side, and the returned path is stored in frontPath or
 * backPath before renderBoxes redraws both boxes. Submit is enabled only when both paths exist and
 * the view model is not loading; both renderBoxes and the loading observer apply this rule. The
 * paths survive recreation through the saved-instance bundle. When complete becomes true, the
 * activity opens SignatureActivity and finishes.
 */
package com.cyrelio.auth.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyrelio.auth.ui.viewmodel.IdCardViewModel
import com.cyrelio.read.demo.R
import java.io.File

class IdCardUploadActivity : AppCompatActivity() {

    private lateinit var ivFront: ImageView
    private lateinit var ivBack: ImageView
    private lateinit var placeholderFront: View
    private lateinit var placeholderBack: View
    private lateinit var tvRetakeFront: View
    private lateinit var tvRetakeBack: View
    private lateinit var btnSubmit: Button
    private lateinit var loadingOverlay: View

    /**
     * These hold absolute file paths returned by the camera screen, and null means that side has
     * not been photographed yet.
     */
    private var frontPath: String? = null
    private var backPath: String? = null

    private val viewModel by viewModels<IdCardViewModel>()

    /**
     * Each side has its own launcher, so the callback knows which path to fill without inspecting
     * the result. They are registered as field initializers because registerForActivityResult must
     * be called before the activity starts.
     */
    private val frontLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r -> onPhotoResult(r, isFront = true) }

    private val backLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r -> onPhotoResult(r, isFront = false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_card_upload)

        ivFront = findViewById(R.id.ivFront)
        ivBack = findViewById(R.id.ivBack)
        placeholderFront = findViewById(R.id.placeholderFront)
        placeholderBack = findViewById(R.id.placeholderBack)
        tvRetakeFront = findViewById(R.id.tvRetakeFront)
        tvRetakeBack = findViewById(R.id.tvRetakeBack)
        btnSubmit = findViewById(R.id.btnSubmit)
        loadingOverlay = findViewById(R.id.loadingOverlay)

        // 旋转恢复
        if (savedInstanceState != null) {
            frontPath = savedInstanceState.getString(KEY_FRONT)
            backPath = savedInstanceState.getString(KEY_BACK)
        }

        findViewById<View>(R.id.boxFront).setOnClickListener {
            launchCamera(frontLauncher, IdCardCameraActivity.SIDE_FRONT)
        }
        findViewById<View>(R.id.boxBack).setOnClickListener {
            launchCamera(backLauncher, IdCardCameraActivity.SIDE_BACK)
        }

        btnSubmit.setOnClickListener {
            // If either photo is missing the click is ignored, even though the button state should
            // already block it.
            val f = frontPath ?: return@setOnClickListener
            val b = backPath ?: return@setOnClickListener
            viewModel.submit(f, b)
        }

        viewModel.loading.observe(this) { loading ->
            loadingOverlay.visibility = if (loading) View.VISIBLE else View.GONE
            // Enablement is recomputed here because loading can change independently of photo
            // results.
            btnSubmit.isEnabled = !loading && frontPath != null && backPath != null
        }
        viewModel.error.observe(this) { msg ->
            if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
        // A false value is ignored, so the user stays on this screen.
        viewModel.complete.observe(this) { ok ->
            if (ok) {
                startActivity(Intent(this, SignatureActivity::class.java))
                finish()
            }
        }

        renderBoxes()
    }

    private fun launchCamera(launcher: ActivityResultLauncher<Intent>, side: String) {
        // Retakes are blocked while a submit is running, so the paths cannot change during the
        // upload.
        if (viewModel.loading.value == true) return
        launcher.launch(Intent(this, IdCardCameraActivity::class.java).putExtra(IdCardCameraActivity.EXTRA_SIDE, side))
    }

    private fun onPhotoResult(result: ActivityResult, isFront: Boolean) {
        // A cancelled or failed camera result keeps the previous path, so backing out of a retake
        // keeps the old photo.
        if (result.resultCode != RESULT_OK) return
        val path = result.data?.getStringExtra(IdCardCameraActivity.EXTRA_PHOTO_PATH) ?: return
        if (isFront) frontPath = path else backPath = path
        renderBoxes()
    }

    /** 按已拍摄路径刷新正反面预览，并更新提交按钮可用状态。 */
    private fun renderBoxes() {
        bindBox(frontPath, ivFront, placeholderFront, tvRetakeFront)
        bindBox(backPath, ivBack, placeholderBack, tvRetakeBack)
        // loading.value can be null before the view model sets it, and "!= true" treats null as
        // not loading.
        btnSubmit.isEnabled = viewModel.loading.value != true && frontPath != null && backPath != null
    }

    /**
     * A set path shows the preview and the retake label, and a null path shows only the
     * placeholder.
     */
    private fun bindBox(path: String?, iv: ImageView, placeholder: View, retake: View) {
        if (path != null) {
            iv.visibility = View.VISIBLE
            placeholder.visibility = View.GONE
            retake.visibility = View.VISIBLE
            // 跳过 Glide 磁盘与内存缓存，每次重新解码本地文件
            Glide.with(this)
                .load(File(path))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(iv)
        } else {
            iv.visibility = View.GONE
            placeholder.visibility = View.VISIBLE
            retake.visibility = View.GONE
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null path is stored as null, and getString returns null on restore, so an untaken side
        // stays untaken.
        outState.putString(KEY_FRONT, frontPath)
        outState.putString(KEY_BACK, backPath)
    }

    companion object {
        private const val KEY_FRONT = "front_path"
        private const val KEY_BACK = "back_path"
    }
}
