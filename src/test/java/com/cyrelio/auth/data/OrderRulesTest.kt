/*
 * Checks how OrderInfo and AttachmentItem derive flags and display text from server responses,
 * building each case from a small JSON literal. The order and att helpers parse the JSON with Gson
 * into the response model and then map it with from, which is the path a live response takes.
 */
package com.cyrelio.auth.data

import com.cyrelio.auth.net.model.AttachmentResp
import com.cyrelio.auth.net.model.OrderResp
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderRulesTest {
    private val gson = Gson()
    private fun order(json: String) = OrderInfo.from(gson.fromJson(json, OrderResp::class.java))
    private fun att(json: String) = AttachmentItem.from(gson.fromJson(json, AttachmentResp::class.java))

    @Test fun orderDefaultsAndRecharge() {
        // An empty object shows the defaults: no order number, an amount of 0.00, the
        // no-pre-deposit text on both recharge labels, pending auth, and recharge counted as paid.
        val o = order("{}")
        assertEquals(listOf("", "0.00", "无需预存", "无需预存"), listOf(o.orderNo, o.rechargeAmount, o.rechargeAmountText, o.rechargePayStatusText))
        assertTrue(o.isPendingAuth && o.hasPaidRecharge && !o.needRecharge && !o.hasAttachments)
        // A blank platform name falls back to the placeholder name, and a non-blank one passes
        // through unchanged.
        assertEquals("示例平台", order("""{"platform_name":"  "}""").platformNameSafe)
        assertEquals("示例通信", order("""{"platform_name":"示例通信"}""").platformNameSafe)
        // Recharge is needed only when the amount is a positive number and the pay status is 0. An
        // amount that does not parse, or one of zero, never asks for payment.
        assertTrue(order("""{"recharge_amount":"12.50","recharge_pay_status":0}""").needRecharge)
        assertFalse(order("""{"recharge_amount":"12.50","recharge_pay_status":1}""").needRecharge)
        assertFalse(order("""{"recharge_amount":"abc","recharge_pay_status":0}""").needRecharge)
        assertFalse(order("""{"recharge_amount":"0.00","recharge_pay_status":0}""").needRecharge)
        // With pay status 0 and no amount, hasPaidRecharge is false, while the empty object, which
        // has no status at all, counts as paid.
        assertFalse(order("""{"recharge_pay_status":0}""").hasPaidRecharge)
    }

    @Test fun requiredPendingCountsOnlyRequiredNotUploadedOrRejected() {
        // A required attachment is pending until it is uploaded, and counts again once it is
        // rejected with audit status 2. Uploaded items with no status or with status 0 are not
        // pending, and non-required items never are.
        fun pending(vararg a: String) = order("""{"attachments":[${a.joinToString(",")}]}""").hasRequiredPending
        assertFalse(pending())
        assertTrue(pending("""{"required":true}"""))
        assertTrue(pending("""{"required":true,"uploaded":true,"audit_status":2}"""))
        assertFalse(pending("""{"required":true,"uploaded":true}""", """{"required":true,"uploaded":true,"audit_status":0}"""))
        assertFalse(pending("""{"required":false}""", """{"uploaded":true,"audit_status":2}"""))
    }

    @Test fun attachmentFromAndStatus() {
        val a = att("{}")
        assertTrue(a.isImage() && !a.isVideo())
        assertFalse(a.isPendingAudit() || a.isApproved() || a.isRejected() || a.isUploadedNotRejected())
        // A type of "Video" with a capital V matches neither the image check nor the video check,
        // while a missing type counts as an image.
        assertFalse(att("""{"type":"Video"}""").let { it.isVideo() || it.isImage() })
        // On an uploaded item, audit status 0 means pending, 1 approved and 2 rejected. An
        // uploaded item with no status still counts as uploaded and not rejected.
        att("""{"uploaded":true,"audit_status":0}""").let { assertTrue(it.isPendingAudit() && it.isUploadedNotRejected()) }
        att("""{"uploaded":true,"audit_status":1}""").let { assertTrue(it.isApproved() && it.isUploadedNotRejected() && !it.isPendingAudit()) }
        att("""{"uploaded":true,"audit_status":2}""").let { assertTrue(it.isRejected() && !it.isUploadedNotRejected() && !it.isApproved()) }
        assertTrue(att("""{"uploaded":true}""").isUploadedNotRejected())
    }
}
