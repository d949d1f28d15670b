/*
 * Shows the attachment cards for the order held in AuthSession and takes each one through choosing
 * a source, capturing or picking media, copying it to the cache and uploading it through
 * AttachmentViewModel. Tapping a card's upload button stores the item in pendingItem, requests
 * camera permissions if needed and then opens a source dialog. Every camera and picker launcher
 * ends in handlePickUri, which passes the cached path and pendingItem to the view model. Upload
 * results come back through LiveData keyed by item key; they are rebound onto the matching card
 * from cardViews and trigger a check of the remaining required items. pendingItem and
 * pendingOutputUri are the state shared across these steps, and both survive activity recreation.
 */
package com.cyrelio.auth.ui

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.cyrelio.auth.data.AttachmentItem
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.ui.viewmodel.AttachmentViewModel
import com.cyrelio.auth.util.UriUtil
import com.cyrelio.read.demo.R
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 附件列表页：展示本订单全部 AttachmentItem，逐个上传。
 */
class AttachmentListActivity : AppCompatActivity() {

    /**
     * Parent of every card and of the empty-list placeholder; it is assigned in onCreate only
     * after the order check, so it stays uninitialized when the activity finishes early.
     */
    private lateinit var container: LinearLayout
    private lateinit var loadingOverlay: View
    private val viewModel: AttachmentViewModel by viewModels()
    /**
     * Maps an item key to its inflated card so an upload result can rebind that card in place; if
     * two items shared a key, only the last rendered card would be kept here and updated.
     */
    private val cardViews = LinkedHashMap<String, View>()

    // 当前正在上传的 item 缓存
    private var pendingItem: AttachmentItem? = null
    /**
     * The camera contracts report only success or failure, so the output URI handed to the camera
     * is kept here for the result callback to read. Both fields are saved with the instance state,
     * since the activity may be recreated while the camera app is open.
     */
    private var pendingOutputUri: Uri? = null

    /**
     * A cancelled or failed capture leaves pendingOutputUri as it was until the next launch
     * overwrites it; only a successful one is read and cleared by handleCaptureOutput.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            if (ok) handleCaptureOutput("jpg")
        }

    private val captureVideoLauncher =
        registerForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
            if (ok) handleCaptureOutput("mp4")
        }

    /**
     * Both picker launchers use the same contract, and separate instances let each callback know
     * which extension to give the copied file; a dismissed picker returns null and nothing
     * happens.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            uri?.let { handlePickUri(it, "jpg") }
        }

    private val pickVideoLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            uri?.let { handlePickUri(it, "mp4") }
        }

    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = result.values.all { it }
            // Every requested permission must be granted for the camera. The flow resumes with the
            // item stored by onUploadClicked either way; without them only the album is offered.
            if (!granted) Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show()
            pendingItem?.let { showSourceChoice(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment_list)

        // Without order info from the session there is nothing to show, so the activity closes
        // before any view field is assigned.
        val data = AuthSession.orderInfo
        if (data == null) {
            finish()
            return
        }

        container = findViewById(R.id.attachmentListContainer)
        loadingOverlay = findViewById(R.id.loadingOverlay)

        // Blank names fall back to placeholder text instead of leaving an empty header.
        findViewById<TextView>(R.id.tvCustomerName).text =
            data.customerName.takeIf { it.isNotBlank() } ?: "客户"
        findViewById<TextView>(R.id.tvProductName).text =
            data.productName.takeIf { it.isNotBlank() } ?: "-"
        setRow(R.id.rowOrderName, "订单名称", data.productName)
        setRow(R.id.rowOrderStatus, "订单状态", data.authStatusText)

        // Attachments cached in the session take priority; the order's own list is used only when
        // the session list is empty.
        val attachments = AuthSession.attachments.ifEmpty { data.attachments }
        // Restoring both pending values lets a camera result delivered after recreation still find
        // its file and its target item; the item is matched by the saved key against the freshly
        // loaded list.
        pendingOutputUri = savedInstanceState?.getParcelable<Uri>(STATE_OUTPUT_URI)
        pendingItem = attachments.find { it.key == savedInstanceState?.getString(STATE_ITEM_KEY) }
        attachments.forEach { renderCard(it) }
        if (attachments.isEmpty()) {
            val empty = TextView(this).apply {
                text = "该订单暂无认证附件"
                setTextColor(getColor(R.color.text_gray))
                setPadding(0, 48, 0, 48)
                gravity = Gravity.CENTER
            }
            container.addView(empty)
        }

        viewModel.loading.observe(this) { on ->
            loadingOverlay.visibility = if (on) View.VISIBLE else View.GONE
        }
        viewModel.error.observe(this) { msg ->
            if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
        // Each result carries the item key and the updated item; only that card is rebound rather
        // than the whole list being re-rendered, and then the remaining required items are
        // rechecked.
        viewModel.uploadResult.observe(this) { (key, item) ->
            cardViews[key]?.let { view -> bindCard(view, item) }
            checkPendingAndGuide()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_OUTPUT_URI, pendingOutputUri)
        outState.putString(STATE_ITEM_KEY, pendingItem?.key)
    }

    /** 上传后检测未上传必传项，全部上传完成则弹窗引导返回 */
    private fun checkPendingAndGuide() {
        // Required items whose isUploadedNotRejected is false count as pending; this reads the
        // session list, not the list rendered in onCreate. Example: three required items with one
        // rejected give pending.size 1 and show the toast instead of the dialog.
        val pending = AuthSession.attachments.filter { it.required && !it.isUploadedNotRejected() }
        if (pending.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("附件上传完成")
                .setMessage("认证附件已全部上传，请返回订单详情页点击「我要认证」继续完成认证。")
                .setPositiveButton("去完成认证") { _, _ ->
                    finish()
                }
                .setNegativeButton("知道了", null)
                .show()
        } else {
            // 还有未上传必传项，Toast 提示一下剩余数量
            Toast.makeText(this, "还有 ${pending.size} 项必传附件未上传，完成后即可继续认证", Toast.LENGTH_LONG).show()
        }
    }

    private fun setRow(rowId: Int, label: String, value: String?) {
        // Rows missing from the layout are skipped; null or blank values show "-".
        val row = findViewById<View?>(rowId) ?: return
        row.findViewById<TextView>(R.id.tvLabel).text = label
        row.findViewById<TextView>(R.id.tvValue).text = if (value.isNullOrBlank()) "-" else value
    }

    // ============== 卡片渲染 ==============

    private fun renderCard(item: AttachmentItem) {
        val view = LayoutInflater.from(this).inflate(R.layout.item_attachment_card, container, false)
        // The card's tag and its map entry both use the item key, which is how an upload result
        // finds it again.
        view.tag = item.key
        cardViews[item.key] = view
        bindCard(view, item)
        container.addView(view)
    }

    /**
     * Runs on first render and again on the same view after each upload, so every optional part is
     * either filled with fresh content or hidden explicitly, and the click listener is replaced so
     * it captures the latest item.
     */
    private fun bindCard(view: View, item: AttachmentItem) {
        view.findViewById<TextView>(R.id.tvName).text = item.name.takeIf { it.isNotBlank() } ?: "附件"
        view.findViewById<TextView>(R.id.tvRequiredTag).visibility =
            if (item.required) View.VISIBLE else View.GONE

        // 审核状态：已通过 / 待审核 / 已驳回 / 已上传 / 未上传
        val tvAudit = view.findViewById<TextView>(R.id.tvAuditStatus)
        bindAuditStatus(tvAudit, item)

        // 操作说明
        val tvInstruction = view.findViewById<TextView>(R.id.tvInstruction)
        if (!item.instruction.isNullOrBlank()) {
            tvInstruction.visibility = View.VISIBLE
            tvInstruction.text = item.instruction
        } else {
            tvInstruction.visibility = View.GONE
        }

        // 模板参考
        val tvTemplate = view.findViewById<TextView>(R.id.btnTemplateRef)
        if (!item.templateUrl.isNullOrBlank()) {
            tvTemplate.visibility = View.VISIBLE
            tvTemplate.setOnClickListener { showTemplate(item.templateUrl) }
        } else {
            tvTemplate.visibility = View.GONE
        }

        // 预览 / 视频标识
        val ivPreview = view.findViewById<ImageView>(R.id.ivPreview)
        val tvVideo = view.findViewById<TextView>(R.id.tvVideoUploaded)
        // Both are hidden first so a rebound card doesn't keep a preview or label from its
        // previous state.
        ivPreview.visibility = View.GONE
        tvVideo.visibility = View.GONE
        // A preview needs both the uploaded flag and a non-blank URL; image items load the URL
        // into the preview, and every other item only shows the uploaded-video label.
        if (item.uploaded && !item.url.isNullOrBlank()) {
            if (item.isImage()) {
                ivPreview.visibility = View.VISIBLE
                Glide.with(this).load(item.url).into(ivPreview)
            } else {
                tvVideo.visibility = View.VISIBLE
            }
        }

        // 审核失败原因
        val tvRejectReason = view.findViewById<TextView>(R.id.tvRejectReason)
        if (item.isRejected() && !item.auditReason.isNullOrBlank()) {
            tvRejectReason.visibility = View.VISIBLE
            tvRejectReason.text = "驳回理由：${item.auditReason}"
        } else {
            tvRejectReason.visibility = View.GONE
        }

        // 操作按钮
        val btnUpload = view.findViewById<Button>(R.id.btnUpload)
        // Example: an uploaded item that was rejected shows "上传附件" again, while an uploaded item
        // in any other state shows "重新上传".
        btnUpload.text = if (item.uploaded && !item.isRejected()) "重新上传" else "上传附件"
        btnUpload.setOnClickListener { onUploadClicked(item) }
    }

    private fun bindAuditStatus(tv: TextView, item: AttachmentItem) {
        // Conditions are checked in order, so approval wins over rejection and rejection over
        // pending; only when no audit state holds does the uploaded flag choose between the two
        // grey labels.
        when {
            item.isApproved() -> {
                tv.text = "已通过"
                tv.setBackgroundResource(R.drawable.bg_tag_status_green)
                tv.setTextColor(Color.parseColor("#2E7D32"))
            }
            item.isRejected() -> {
                tv.text = "已驳回"
                tv.setBackgroundResource(R.drawable.bg_tag_status_red)
                tv.setTextColor(Color.parseColor("#C62828"))
            }
            item.isPendingAudit() -> {
                tv.text = "待审核"
                tv.setBackgroundResource(R.drawable.bg_tag_status_orange)
                tv.setTextColor(Color.parseColor("#E65100"))
            }
            else -> {
                tv.text = if (item.uploaded) "已上传" else "未上传"
                tv.setBackgroundResource(R.drawable.bg_tag_status_gray)
                tv.setTextColor(getColor(R.color.text_gray))
            }
        }
    }

    private fun onUploadClicked(item: AttachmentItem) {
        // The item is stored before the permission request so the permission callback can reopen
        // the source dialog for it.
        pendingItem = item
        // 检查权限
        if (!ensurePermissions(item)) {
            // Video items also need RECORD_AUDIO; this list must match the one in
            // ensurePermissions, otherwise the dialog could keep hiding the camera button after a
            // grant.
            val perms = if (item.isVideo())
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            else
                arrayOf(Manifest.permission.CAMERA)
            permLauncher.launch(perms)
            return
        }
        showSourceChoice(item)
    }

    private fun ensurePermissions(item: AttachmentItem): Boolean {
        val needed = if (item.isVideo())
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        else
            arrayOf(Manifest.permission.CAMERA)
        return needed.all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** 自定义样式弹窗：拍照/录制视频 + 从相册选择 */
    private fun showSourceChoice(item: AttachmentItem) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_attachment_choice, null)
        view.findViewById<TextView>(R.id.tvTitle).text = "选择来源"
        val btnCamera = view.findViewById<TextView>(R.id.btnCamera)
        val btnAlbum = view.findViewById<TextView>(R.id.btnAlbum)
        btnCamera.text = if (item.isVideo()) "录制视频" else "拍照"
        // The camera option appears only when every needed permission is granted, while the album
        // option is always offered.
        btnCamera.visibility = if (ensurePermissions(item)) View.VISIBLE else View.GONE
        btnAlbum.text = "从相册选择"
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()
        // A transparent window background leaves only the inflated layout's own drawing visible
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        btnCamera.setOnClickListener {
            dialog.dismiss()
            if (item.isVideo()) launchCaptureVideo() else launchTakePicture()
        }
        btnAlbum.setOnClickListener {
            dialog.dismiss()
            if (item.isVideo())
                pickVideoLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                )
            else
                pickImageLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
        }
        dialog.show()
    }

    private fun launchTakePicture() {
        // Each capture writes to a new file, so an earlier capture is never overwritten.
        val uri = newOutputUri(".jpg")
        pendingOutputUri = uri
        takePictureLauncher.launch(uri)
    }

    private fun launchCaptureVideo() {
        val uri = newOutputUri(".mp4")
        pendingOutputUri = uri
        captureVideoLauncher.launch(uri)
    }

    private fun newOutputUri(ext: String): Uri {
        // mkdirs does nothing when the folder already exists; the random UUID name keeps files in
        // it from colliding.
        val dir = File(cacheDir, "auth").apply { mkdirs() }
        val tempFile = File(dir, "${UUID.randomUUID()}$ext")
        // The authority must match a FileProvider declared for this package and the file must lie
        // under a path that provider shares; otherwise getUriForFile throws.
        return FileProvider.getUriForFile(this, "$packageName.file_provider", tempFile)
    }

    private fun handleCaptureOutput(ext: String) {
        // Clearing the URI after one read hands each capture to handlePickUri at most once; with
        // no stored URI, the result is dropped.
        val uri = pendingOutputUri ?: return
        pendingOutputUri = null
        // The captured file is copied and uploaded as a picked one is.
        handlePickUri(uri, ext)
    }

    private fun handlePickUri(uri: Uri, ext: String) {
        // Picked media is copied into the app cache under "auth" with the given extension, so the
        // upload works from a local path instead of the picker's URI. The copy runs off the main
        // thread, since a picked video can be large.
        lifecycleScope.launch {
            val path = withContext(Dispatchers.IO) { UriUtil.copyUriToCache(this@AttachmentListActivity, uri, "auth", ext) }
            // A null path means the copy failed, so the user is told and no upload starts.
            if (path == null) {
                Toast.makeText(this@AttachmentListActivity, "获取文件失败", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // pendingItem is read after the copy finishes, so it is whichever item was tapped most
            // recently by then; with no stored item, the file is copied but not uploaded.
            pendingItem?.let { viewModel.uploadAttachment(it, path, applicationContext) }
        }
    }

    // ============== 模板 / 图片查看 ==============

    private fun showTemplate(url: String) {
        val iv = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // If the template fails to load, the platform's broken-image icon is shown instead.
        Glide.with(this).load(url).error(android.R.drawable.ic_menu_report_image).into(iv)
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(iv)
        // The full-screen dialog closes on back, on a touch outside, or on a tap on the image
        // itself.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        iv.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    companion object {
        /**
         * Bundle keys for the two pending values, written in onSaveInstanceState and read back in
         * onCreate.
         */
        private const val STATE_OUTPUT_URI = "pending_output_uri"
        private const val STATE_ITEM_KEY = "pending_item_key"
    }
}
