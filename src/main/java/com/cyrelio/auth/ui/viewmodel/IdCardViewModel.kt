/*
 * Checks the front and back ID card photos for the current order and then submits them. submit
 * rejects repeat calls and a missing order number, then runs processSide for the front and then
 * the back inside one coroutine. Each side is uploaded to COS, passed through OCR, and rejected if
 * there is an OCR error, a quality message or a warning message. The resulting URLs are stored in
 * AuthSession, and uploadIdCard reads them back from there. loading, error and complete hold the
 * UI state.
 */
package com.cyrelio.auth.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cyrelio.auth.data.NfcCardInfo
import com.cyrelio.auth.data.session.AuthSession
import com.cyrelio.auth.net.ApiClient
import com.cyrelio.auth.net.model.UploadIdCardReq
import com.cyrelio.auth.tencent.CosUploader
import com.cyrelio.auth.tencent.TencentOcrService

import kotlinx.coroutines.launch

/**
 * 上传证件照
 *
 *   - 上传到腾讯 COS（idcard bucket）
 *   - TencentOcrService.idCardOcr(path, "FRONT"/"BACK") 识别证件
 *   - 校验清晰度与告警信息
 *   - 正面时对比姓名、身份证号与 nfcCardInfo
 *   - 调用 uploadIdCard 提交 orderNo + 正面 URL + 背面 URL
 */
class IdCardViewModel : ViewModel() {

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _complete = MutableLiveData(false)
    val complete: LiveData<Boolean> = _complete

    /**
     * This is read from AuthSession on every access, so it reflects the current session value.
     */
    private val nfc: NfcCardInfo? get() = AuthSession.nfcCardInfo

    /**
     * 提交正面 + 背面照片
     *
     * @param frontPath 正面证件照本地文件路径
     * @param backPath  背面证件照本地文件路径
     */
    fun submit(frontPath: String, backPath: String) {
        // Drops calls made while a submission is running, so two coroutines never write to the
        // session at the same time.
        if (_loading.value == true) return
        val orderNo = AuthSession.orderInfo?.orderNo ?: ""
        // A null orderInfo and a null orderNo both become "" and stop here, before loading is set.
        if (orderNo.isEmpty()) {
            _error.value = "订单信息缺失"
            return
        }

        _loading.value = true
        _error.value = null

        // The front must pass before the back is uploaded. Any throw skips the remaining steps,
        // and finally always clears loading.
        viewModelScope.launch {
            try {
                // ① 处理正面
                processSide(frontPath, isFront = true)
                // ② 处理背面
                processSide(backPath, isFront = false)

                // ③ 调用提交接口
                ApiClient.api.uploadIdCard(
                    UploadIdCardReq(
                        orderNo = orderNo,
                        idCardFrontUrl = AuthSession.frontPhotoUrl ?: "",
                        idCardBackUrl = AuthSession.backPhotoUrl ?: ""
                    )
                )
                // Set only after uploadIdCard returns without throwing.
                _complete.value = true

            } catch (e: SideException) {
                // SideException messages already carry the side label, so they are shown
                // unchanged. Other failures get the prefix below.
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = "处理失败：${e.message}"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Marks validation failures meant for the user, as opposed to network or API errors.
     */
    private class SideException(msg: String) : Exception(msg)

    /**
     * 处理单侧（正面/反面）照片：COS 上传 → OCR 校验
     */
    private suspend fun processSide(path: String, isFront: Boolean) {
        val sideLabel = if (isFront) "正面" else "反面"

        // COS 上传
        val url = CosUploader.uploadImage(path, CosUploader.CosType.IDCARD)

        // 腾讯 OCR
        val ocr = TencentOcrService.idCardOcr(
            path,
            if (isFront) "FRONT"
            else "BACK"
        )
        if (ocr.isError) throw SideException("$sideLabel OCR 失败：${ocr.rawError}")

        // 清晰度校验
        TencentOcrService.qualityMessage(ocr.quality)?.let {
            throw SideException("$sideLabel：$it")
        }

        // 告警信息校验
        TencentOcrService.warnMessage(ocr.warnInfos)?.let {
            throw SideException("$sideLabel：$it")
        }

        // 正面照片：姓名 + 身份证号必须与 NFC 数据一致
        val nfcCard = nfc
        if (isFront) {
            AuthSession.frontPhotoPath = path
            AuthSession.frontPhotoUrl = url
            // With no NFC data in the session, the front is accepted without comparing the name or
            // ID number.
            if (nfcCard != null) {
                if (ocr.name != nfcCard.name || ocr.idNum != nfcCard.cardNum) {
                    throw SideException("正面照片信息与认证信息不匹配，请重新上传")
                }
            }
        } else {
            AuthSession.backPhotoPath = path
            AuthSession.backPhotoUrl = url
        }
    }
}
