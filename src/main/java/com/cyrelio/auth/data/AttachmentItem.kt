/*
 * Turns a server AttachmentResp into a UI model and derives type and audit-state checks from its
 * raw string and integer fields.
 */
package com.cyrelio.auth.data

import com.cyrelio.auth.net.model.AttachmentResp

/** 单个附件槽位在 UI 层的展示形态 (映射服务端 AttachmentResp) */
data class AttachmentItem(
  val key: String,
  val name: String,
  val required: Boolean,
  val type: String,
  val templateUrl: String?,
  val instruction: String?,
  val uploaded: Boolean,
  val url: String?,
  /** 0 待审核 1 已通过 2 已拒绝 */
  val auditStatus: Int?,
  /** 审核未通过原因 */
  val auditReason: String?
) {
  /**
   * These are exact, case-sensitive matches; any other type is neither image nor video.
   */
  fun isImage(): Boolean = type == "image"
  fun isVideo(): Boolean = type == "video"

  /**
   * A null auditStatus matches none of the three states.
   */
  fun isPendingAudit(): Boolean = auditStatus == 0
  fun isApproved(): Boolean = auditStatus == 1
  fun isRejected(): Boolean = auditStatus == 2

  /** 已上传且未被拒绝 */
  fun isUploadedNotRejected(): Boolean = uploaded && auditStatus != 2

  companion object {
    /**
     * Copies each field one to one, with no defaults or conversion.
     */
    fun from(r: AttachmentResp) = AttachmentItem(
      key = r.key, name = r.name, required = r.required, type = r.type,
      templateUrl = r.templateUrl, instruction = r.instruction,
      uploaded = r.uploaded, url = r.url,
      auditStatus = r.auditStatus, auditReason = r.auditReason
    )
  }
}
