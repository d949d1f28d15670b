/*
 * Drives one ID-card NFC read from waiting, through SDK start-up and reading, to a success or
 * failure screen, and then uploads the result. onCreate builds the views, starts the ring
 * animation and starts SDK initialization; the SDK reports back through onResponse,
 * onReadCardState and onReadIDCardSuccess. Tags arrive either in the launching intent or through
 * onNewIntent, and both paths go through startReading. currentState, the reading flag and the
 * shared main-thread handler link these callbacks: the handler runs the pulse loop and a 4000 ms
 * decode timeout. A successful card is stored in AuthSession and readResult, and onConfirmNext
 * uploads it before moving to the next page.
 */
package com.cyrelio.auth.nfc.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.vallerex.bean.IdCardData
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import com.vallerex.utils.NfcUtils
import com.cyrelio.auth.config.AppConfigService
import com.cyrelio.auth.data.NfcCardInfo
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.model.UploadNfcReq
import com.cyrelio.read.nfc.R
import kotlinx.coroutines.launch

/**
 * NFC 读卡页面。
 * 呼吸动画 + 读卡结果展示 + 确认上传。
 */
class NfcActivity : AppCompatActivity(), InitListener, ReadCardListener {

  companion object { private const val TAG = "NfcActivity" }

  // ---------- SDK ----------
  private lateinit var nfcUtils: NfcUtils
  /**
   * Created by initReadCardSdk from readSettingBuilder. onDestroy stops and releases it only when
   * it has been initialized.
   */
  private lateinit var readCardManager: ReadCardOutMethod
  private lateinit var readSettingBuilder: ReadSettingBuilder
  /**
   * Set only in onResponse. startReading runs from onCreate and onNewIntent only when this is
   * true.
   */
  private var initSuccess = false
  /**
   * True from startReading until a read failure or success callback. A second startReading checks
   * it to stop the running session before starting another.
   */
  private var reading = false

  // ---------- UI ----------
  private lateinit var tvStatus: TextView
  private lateinit var progressBar: ProgressBar
  private lateinit var spinner: ProgressBar
  private lateinit var pulseRing1: View
  private lateinit var pulseRing2: View
  private lateinit var iconContainer: LinearLayout
  private lateinit var iconText: TextView
  private lateinit var btnRetry: Button
  internal lateinit var btnNext: Button
  private lateinit var resultCard: LinearLayout
  private lateinit var ivPhoto: ImageView
  private lateinit var tvCardName: TextView
  private lateinit var tvCardNum: TextView
  private lateinit var tvSex: TextView
  private lateinit var tvNation: TextView
  private lateinit var tvBirthday: TextView
  private lateinit var tvAuthority: TextView
  private lateinit var tvValidDate: TextView
  private lateinit var tvAddress: TextView

  // ---------- 状态 ----------
  private var currentState = State.WAITING
  /**
   * Holds the last card that passed the checks. resetToWaitingState clears it, and onConfirmNext
   * falls back to AuthSession.nfcCardInfo when it is null.
   */
  private var readResult: NfcCardInfo? = null

  private enum class State { WAITING, INIT, READING, SUCCESS, FAILED }

  /**
   * Bound to the main looper, so the timeout and pulse runnables run on the UI thread and may
   * touch views directly.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Armed 4000 ms after each READCARD_READING report. If success or failure has already moved the
   * state away from READING, it does nothing. The success and failure paths also remove it
   * explicitly.
   */
  private val decodeTimeoutRunnable = Runnable {
    if (currentState == State.READING) {
      showFailureState("解码超时，请重新认证")
    }
  }

  /**
   * Reposts itself every 2000 ms, the same length as each pulse. Ring 2 starts 500 ms later and
   * grows less (1.15 against 1.25) from a dimmer alpha (0.3 against 0.5), so the two rings
   * overlap.
   */
  private val pulseRunnable = object : Runnable {
    override fun run() {
      animatePulse(pulseRing1, 1.0f, 1.25f, 0.5f, 0L, 2000L)
      animatePulse(pulseRing2, 1.0f, 1.15f, 0.3f, 500L, 2000L)
      handler.postDelayed(this, 2000L)
    }
  }

  /**
   * The views must be bound before the SDK is initialized, because onResponse writes to tvStatus.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    Log.i(TAG, "onCreate 开始, intent action=${intent.action}")
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_nfc_read)

    // 绑定 views
    bindViews()
    setupButtons()
    startPulseAnimation()

    // 初始化 SDK
    initReadCardSdk()

    // 检查 NFC 设备
    val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
    // Returning here leaves nfcUtils unset. onStart, onResume and onPause check isInitialized for
    // that reason.
    if (nfcAdapter == null) {
      showFailureState("此设备不支持NFC功能")
      return
    }
    if (!nfcAdapter.isEnabled) {
      showFailureState("请先在设置中开启NFC功能")
      return
    }

    // 处理冷启动时的 NFC intent
    nfcUtils = NfcUtils(this, javaClass)
    // Handles a cold start by a tag. If the SDK is not ready yet, onResponse reads the same extra
    // from the intent and starts reading once it is.
    val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
    if (tag != null) {
      Log.i(TAG, "onCreate: 从 intent 获取到 NFC tag, techList=${tag.techList?.joinToString(",")}")
      if (initSuccess) {
        startReading(intent)
      }
    } else {
      Log.i(TAG, "onCreate: 无 NFC tag，展示等待 UI")
      tvStatus.text = "请将身份证靠近手机背面"
    }
    Log.i(TAG, "onCreate 完成")
  }

  /**
   * Builds the SDK from AppConfigService values for NFC reading with local decoding, no card
   * photos, no sound, with logging and a local cache. readCardInit reports its result
   * asynchronously to onResponse.
   */
  private fun initReadCardSdk() {
    currentState = State.INIT
    val cfg = AppConfigService.get(applicationContext)
    readSettingBuilder = ReadCardManager.builder(applicationContext)
      .buildOpenSound(false)
      .buildOpenLog(true, "")
      .buildOpenLocalCache(true)
      .buildAppId(cfg.effZrgkAppId, cfg.effZrgkAppKey, cfg.effZrgkAppSecret)
      .buildIpAndPort(cfg.effZrgkIp, cfg.effZrgkPort)
      .buildReadCardType(ReadCardType.NFC)
      .buildDecodeImageType(DecodeImageType.LOCAL_DECODE_FINGER)
      .buildResultRepeatIdCard(true)
      .buildNeedIdCardPhoto(false)
      .buildNeedPassportPhoto(false)
    readCardManager = readSettingBuilder.buildCreate()
    readCardManager.readCardInit(this)
  }

  /**
   * nfcInit runs on each start, but only on a device where the NFC checks in onCreate passed.
   */
  override fun onStart() {
    super.onStart()
    // 设备不支持或未开启 NFC 时 nfcUtils 未创建
    if (!::nfcUtils.isInitialized) return
    nfcUtils.nfcInit(this, javaClass)
  }

  override fun onResume() {
    super.onResume()
    Log.i(TAG, "onResume: NFC 前台调度启用")
    if (!::nfcUtils.isInitialized) return
    nfcUtils.onResume(this)
  }

  override fun onPause() {
    super.onPause()
    if (::nfcUtils.isInitialized) nfcUtils.onPause(this)
    Log.i(TAG, "onPause: NFC 前台调度停用")
  }

  override fun onNewIntent(intent: Intent) {
    Log.i(TAG, "onNewIntent: action=${intent.action}")
    super.onNewIntent(intent)
    // Replaces the stored intent so that later getIntent calls, such as the one in onResponse, see
    // this tag and not the launching intent.
    setIntent(intent)
    val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
    if (tag != null) {
      Log.i(TAG, "onNewIntent: 获取到 NFC tag, techList=${tag.techList?.joinToString(",")}")
      // The tag is dropped with a toast, so the user must present the card again once
      // initialization has finished.
      if (!initSuccess) {
        Toast.makeText(this, "读卡服务未就绪，请稍后重试", Toast.LENGTH_SHORT).show()
        return
      }
      startReading(intent)
    } else {
      Log.w(TAG, "onNewIntent: intent 无 EXTRA_TAG")
    }
  }

  // ---------- InitListener ----------
  override fun onResponse(code: Int, msg: String) {
    // Handles three cases: ININ_OK marks the SDK ready and reads any pending cold-start tag,
    // ININ_ING only updates the text, and any other code is treated as a failure.
    Log.i(TAG, "SDK init: code=$code msg=$msg")
    if (code == StatusCode.ININ_OK.code) {
      initSuccess = true
      currentState = State.WAITING
      tvStatus.text = "请将身份证靠近手机背面"
      Log.i(TAG, "SDK 初始化成功")
      // 冷启动时 intent 带来的卡片等初始化完成后再读
      if (intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) != null) startReading(intent)
    } else if (code == StatusCode.ININ_ING.code) {
      tvStatus.text = "读卡服务初始化中…"
    } else {
      initSuccess = false
      // Posted through runOnUiThread because showFailureState changes views and shows a toast.
      runOnUiThread { showFailureState("读卡服务初始化失败") }
      Log.e(TAG, "SDK 初始化失败: $code $msg")
    }
  }

  // ---------- ReadCardListener ----------
  override fun onReadCardState(type: Int, msg: String) {
    // Maps SDK progress codes to status text. A UID failure only asks the user to hold still, and
    // a read failure ends the session by clearing reading. Codes not listed here are only logged.
    Log.d(TAG, "onReadCardState: type=$type msg=$msg")
    when {
      type == StatusCode.READ_UID_FAILE.code -> {
        runOnUiThread { tvStatus.text = "请保持卡片紧贴手机背面…" }
      }
      type == StatusCode.READCARD_FAILE.code -> {
        runOnUiThread {
          tvStatus.text = "读取失败 ($msg)，请移开卡片后重试"
          tvStatus.setTextColor(Color.parseColor("#E53935"))
          spinner.visibility = View.GONE
          progressBar.visibility = View.GONE
        }
        reading = false
      }
      type == StatusCode.FIND_CARD_SUCCESS.code -> {
        runOnUiThread {
          tvStatus.text = "已检测到身份证，正在读取…"
          tvStatus.setTextColor(Color.parseColor("#99FFFFFF"))
          progressBar.visibility = View.VISIBLE
          progressBar.progress = 0
        }
      }
      type == StatusCode.READCARD_READING.code -> {
        runOnUiThread {
          tvStatus.text = "正在解码身份证信息…"
          tvStatus.setTextColor(Color.parseColor("#99FFFFFF"))
        }
        // Removing before posting restarts the 4000 ms window on each READING report instead of
        // stacking several timeouts.
        handler.removeCallbacks(decodeTimeoutRunnable)
        handler.postDelayed(decodeTimeoutRunnable, 4000L)
      }
    }
  }

  /**
   * Cancels the timeout, then checks the mapped card in order: completeness first, then the order
   * match. Only a card that passes both is stored and shown.
   */
  override fun onReadIDCardSuccess(bean: IdCardData) {
    Log.i(TAG, "onReadIDCardSuccess: type=${bean.type}")
    handler.removeCallbacks(decodeTimeoutRunnable)
    reading = false
    logIdCardData(bean)
    val card = mapToNfcCardInfo(bean)
    if (!card.isComplete) {
      runOnUiThread { showFailureState("读卡结果不完整") }
      return
    }
    val order = AuthSession.orderInfo
    val customerName = order?.customerName.orEmpty()
    // The comparison is skipped when there is no order or the order has no customer name. For
    // example, the name check runs only when the order name is not empty.
    if (customerName.isNotEmpty() && card.name != customerName) {
      runOnUiThread { showFailureState("认证信息与订单不匹配") }
      return
    }
    AuthSession.nfcCardInfo = card
    readResult = card
    runOnUiThread { showSuccessState(card) }
  }

  /**
   * IC cards and separate photo callbacks are not used on this page, so only logging happens in
   * these three callbacks.
   */
  override fun onReadICCardSuccess(icnumber: String, type: Int) {
    Log.i(TAG, "onReadICCardSuccess: icnumber=$icnumber type=$type")
  }

  override fun onReadIDCardPhoto(frontPhoto: Bitmap?, backPhoto: Bitmap?) {
    // 不使用，直接从 IdCardData 获取
  }

  override fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {
    Log.i(TAG, "onAsynResult: isSuccess=$isSuccess msg=$msg requestId=$requestId")
  }

  // ---------- 读卡开始（核心） ----------
  private fun startReading(intent: Intent) {
    Log.i(TAG, "startReading")
    if (reading) {
      // Errors from stopping the previous session are ignored so that the new read still starts.
      try { readCardManager.readCardStop() } catch (_: Exception) {}
    }
    reading = true
    currentState = State.READING

    spinner.visibility = View.VISIBLE
    progressBar.visibility = View.GONE
    progressBar.progress = 0
    tvStatus.text = "已检测到身份证，正在连接…"
    tvStatus.setTextColor(Color.parseColor("#99FFFFFF"))
    stopPulseAnimation()
    pulseRing1.visibility = View.GONE
    pulseRing2.visibility = View.GONE

    // The intent carries the tag, and progress and results come back to this activity's
    // ReadCardListener methods.
    readCardManager.readCardStart(intent, this)
  }

  // ---------- 成功状态 ----------
  private fun showSuccessState(card: NfcCardInfo) {
    // Hides the animation, spinner and progress, fills the result fields, then fades the card in
    // over 300 ms and shows both buttons.
    currentState = State.SUCCESS
    stopPulseAnimation()
    pulseRing1.visibility = View.GONE
    pulseRing2.visibility = View.GONE
    spinner.visibility = View.GONE
    progressBar.visibility = View.GONE

    iconText.text = "\u2713"
    iconText.setTextColor(Color.parseColor("#4CAF50"))
    iconContainer.setBackgroundResource(R.drawable.bg_nfc_icon_success)
    tvCardName.text = card.name
    tvCardNum.text = card.cardNum
    tvSex.text = card.sex
    tvNation.text = card.nation
    tvBirthday.text = card.birthday
    tvAuthority.text = card.authority
    // With normalized dates this reads, for example, "2020/01/15 - 2040/01/15".
    tvValidDate.text = "${card.effectDate} - ${card.expireDate}"
    tvAddress.text = card.address
    if (card.photo != null) ivPhoto.setImageBitmap(card.photo)

    resultCard.visibility = View.VISIBLE
    resultCard.alpha = 0f
    resultCard.animate().alpha(1f).setDuration(300).start()
    btnRetry.visibility = View.VISIBLE
    btnNext.visibility = View.VISIBLE
    tvStatus.text = "读证完成"
    tvStatus.setTextColor(Color.parseColor("#99FFFFFF"))
  }

  private fun showFailureState(message: String) {
    // Cancelling the timeout first stops it from firing again over this message.
    handler.removeCallbacks(decodeTimeoutRunnable)
    currentState = State.FAILED
    stopPulseAnimation()
    pulseRing1.visibility = View.GONE
    pulseRing2.visibility = View.GONE
    spinner.visibility = View.GONE
    progressBar.visibility = View.GONE

    iconText.text = "!"
    iconText.setTextColor(Color.parseColor("#E53935"))
    iconContainer.setBackgroundResource(R.drawable.bg_nfc_icon_error)
    tvStatus.text = message
    tvStatus.setTextColor(Color.parseColor("#E53935"))
    resultCard.visibility = View.GONE
    btnNext.visibility = View.GONE
    btnRetry.visibility = View.VISIBLE
    btnRetry.text = "重新认证"
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
  }

  // ---------- 待机状态 ----------
  private fun resetToWaitingState() {
    // Returns the page to its initial look and clears the stored result. The SDK session itself is
    // not restarted here; the next tag does that through onNewIntent.
    handler.removeCallbacks(decodeTimeoutRunnable)
    currentState = State.WAITING
    readResult = null
    resultCard.visibility = View.GONE
    btnRetry.visibility = View.GONE
    btnNext.visibility = View.GONE
    spinner.visibility = View.GONE
    progressBar.visibility = View.GONE
    progressBar.progress = 0
    tvStatus.text = "请将身份证靠近手机背面"
    tvStatus.setTextColor(Color.parseColor("#99FFFFFF"))
    iconText.text = "NFC"
    iconText.setTextColor(Color.WHITE)
    iconContainer.setBackgroundResource(R.drawable.bg_nfc_icon_circle)
    pulseRing1.visibility = View.VISIBLE
    pulseRing2.visibility = View.VISIBLE
    startPulseAnimation()
  }

  // ---------- 呼吸动画 ----------
  private fun startPulseAnimation() { handler.removeCallbacks(pulseRunnable); handler.post(pulseRunnable) }

  /**
   * Removing the runnable stops new pulses, and alpha 0 makes the rings invisible at once.
   */
  private fun stopPulseAnimation() {
    handler.removeCallbacks(pulseRunnable)
    pulseRing1.alpha = 0f; pulseRing2.alpha = 0f
  }

  private fun animatePulse(view: View, scaleFrom: Float, scaleTo: Float, alphaFrom: Float, delayMs: Long, durationMs: Long) {
    // Views that are not visible are skipped, so the loop cannot reshow rings that were hidden by
    // a state change.
    if (view.visibility != View.VISIBLE) return
    view.scaleX = scaleFrom; view.scaleY = scaleFrom; view.alpha = alphaFrom
    val sx = ObjectAnimator.ofFloat(view, "scaleX", scaleFrom, scaleTo)
    val sy = ObjectAnimator.ofFloat(view, "scaleY", scaleFrom, scaleTo)
    val al = ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 0f)
    AnimatorSet().apply {
      playTogether(sx, sy, al)
      duration = durationMs; interpolator = AccelerateDecelerateInterpolator(); startDelay = delayMs
      start()
    }
  }

  // ---------- 按钮 ----------
  private fun setupButtons() {
    // Retry only resets the UI, and Next uploads through onConfirmNext.
    btnRetry.setOnClickListener { resetToWaitingState() }
    btnNext.setOnClickListener { onConfirmNext() }
  }

  /** 绑定 views */
  private fun bindViews() {
    tvStatus = findViewById(R.id.tvStatus)
    progressBar = findViewById(R.id.progressBar)
    spinner = findViewById(R.id.spinner)
    pulseRing1 = findViewById(R.id.pulseRing1)
    pulseRing2 = findViewById(R.id.pulseRing2)
    iconContainer = findViewById(R.id.iconContainer)
    iconText = findViewById(R.id.iconText)
    btnRetry = findViewById(R.id.btnRetry)
    btnNext = findViewById(R.id.btnNext)
    resultCard = findViewById(R.id.resultCard)
    ivPhoto = findViewById(R.id.ivPhoto)
    tvCardName = findViewById(R.id.tvCardName)
    tvCardNum = findViewById(R.id.tvCardNum)
    tvSex = findViewById(R.id.tvSex)
    tvNation = findViewById(R.id.tvNation)
    tvBirthday = findViewById(R.id.tvBirthday)
    tvAuthority = findViewById(R.id.tvAuthority)
    tvValidDate = findViewById(R.id.tvValidDate)
    tvAddress = findViewById(R.id.tvAddress)
  }

  // ---------- 工具 ----------
  /** 只记录类型和数据长度，不把证件上的个人信息、照片和指纹写进系统日志 */
  private fun logIdCardData(bean: IdCardData) {
    Log.i(TAG, "===== IdCardData 字段 =====")
    Log.i(TAG, "type           = ${bean.type}")
    Log.i(TAG, "bitmap         = ${bean.bitmap != null}")
    Log.i(TAG, "image          = ${bean.image?.size ?: 0} bytes")
    Log.i(TAG, "fingerPrint    = ${bean.fingerPrint?.size ?: 0} bytes")
    Log.i(TAG, "===== IdCardData 完毕 =====")
  }

  /**
   * Missing text fields become empty strings and dates go through normalizeDate. The raw image is
   * kept both as bytes and as NO_WRAP Base64, which is empty when there is no image.
   */
  private fun mapToNfcCardInfo(bean: IdCardData): NfcCardInfo {
    val nfcImageBase64 = bean.image?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""
    return NfcCardInfo(
      name = bean.name.orEmpty(), sex = bean.sex.orEmpty(),
      nation = bean.nation.orEmpty(), nationCode = "",
      birthday = normalizeDate(bean.birthday), address = bean.address.orEmpty(),
      cardNum = bean.id.orEmpty(), authority = bean.issue.orEmpty(),
      effectDate = normalizeDate(bean.startDate), expireDate = normalizeDate(bean.endDate),
      dn = bean.dn.orEmpty(), serverNfcBase64 = nfcImageBase64,
      photo = bean.bitmap, fingerPrint = bean.fingerPrint, rawImage = bean.image,
    )
  }

  /**
   * Turns "20200115" into "2020/01/15". Null or blank input gives "" or the blank input itself,
   * and values shorter than 8 characters, such as "2020", are returned unchanged.
   */
  private fun normalizeDate(raw: String?): String {
    if (raw.isNullOrBlank()) return raw.orEmpty()
    if (raw.length >= 8) return "${raw.substring(0, 4)}/${raw.substring(4, 6)}/${raw.substring(6, 8)}"
    return raw
  }

  /** 点击「读证完成 → 下一步」 */
  private fun onConfirmNext() {
    // Requires a stored card and a non-empty order number. While the upload runs, both buttons are
    // disabled to stop repeated taps.
    if (currentState != State.SUCCESS) return
    val card = readResult ?: AuthSession.nfcCardInfo ?: return
    val orderNo = AuthSession.orderInfo?.orderNo.orEmpty()
    if (orderNo.isEmpty()) {
      Toast.makeText(this, "订单信息缺失", Toast.LENGTH_SHORT).show()
      return
    }
    btnNext.isEnabled = false; btnRetry.isEnabled = false
    tvStatus.text = "正在上传认证数据…"; spinner.visibility = View.VISIBLE
    // Tied to lifecycleScope, so the upload is cancelled if the activity is destroyed.
    lifecycleScope.launch {
      try {
        val nfcData = card.serverNfcBase64
        val nfcDataPlain = buildNfcPlain(card)
        ApiClient.api.uploadNfc(UploadNfcReq(orderNo, nfcData, nfcDataPlain))
        gotoIdCardUpload()
      } catch (e: Exception) {
        Toast.makeText(this@NfcActivity, "NFC数据上传失败：${e.message}", Toast.LENGTH_LONG).show()
        // A failed upload shows its message but still goes on to the next page, just like a
        // successful one.
        gotoIdCardUpload()
      } finally { btnNext.isEnabled = true; btnRetry.isEnabled = true }
    }
  }

  /**
   * Builds a flat JSON object by hand with a fixed key order, using the text fields only. The
   * photo, fingerprint and raw image are not included.
   */
  private fun buildNfcPlain(card: NfcCardInfo): String = buildString {
    append("{\"name\":\"").append(jsonEscape(card.name)).append("\"")
    append(",\"sex\":\"").append(jsonEscape(card.sex)).append("\"")
    append(",\"nation\":\"").append(jsonEscape(card.nation)).append("\"")
    append(",\"nationCode\":\"").append(jsonEscape(card.nationCode)).append("\"")
    append(",\"birthday\":\"").append(jsonEscape(card.birthday)).append("\"")
    append(",\"address\":\"").append(jsonEscape(card.address)).append("\"")
    append(",\"cardNum\":\"").append(jsonEscape(card.cardNum)).append("\"")
    append(",\"authority\":\"").append(jsonEscape(card.authority)).append("\"")
    append(",\"effectDate\":\"").append(jsonEscape(card.effectDate)).append("\"")
    append(",\"expireDate\":\"").append(jsonEscape(card.expireDate)).append("\"")
    append(",\"dn\":\"").append(jsonEscape(card.dn)).append("\"}")
  }

  private fun jsonEscape(s: String): String = buildString {
    for (c in s) {
      when {
        c == '"' -> append("\\\"")
        c == '\\' -> append("\\\\")
        c == '\n' -> append("\\n")
        c == '\r' -> append("\\r")
        c == '\t' -> append("\\t")
        c < ' ' -> append(String.format("\\u%04x", c.code))
        else -> append(c)
      }
    }
  }

  /** 跳转到 IdCardUploadActivity */
  private fun gotoIdCardUpload() {
    // Starts the next activity by class-name string, with FLAG_ACTIVITY_CLEAR_TOP. A start failure
    // becomes a toast instead of an exception.
    try {
      val intent = Intent()
      intent.setClassName(packageName, "com.cyrelio.auth.ui.IdCardUploadActivity")
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(intent)
    } catch (e: Exception) {
      Toast.makeText(this, "无法进入身份证上传页：${e.message}", Toast.LENGTH_LONG).show()
    }
  }

  /**
   * The decode timeout and pulse loop are removed from the handler, then the SDK is stopped and
   * released, ignoring errors. The isInitialized check covers a destroy before initReadCardSdk
   * assigned it.
   */
  override fun onDestroy() {
    super.onDestroy()
    handler.removeCallbacks(decodeTimeoutRunnable)
    stopPulseAnimation()
    try {
      if (::readCardManager.isInitialized) {
        readCardManager.readCardStop()
        readCardManager.readCardReleaseDestory()
      }
    } catch (_: Exception) {}
  }
}
