/*
 * Request body that looks up orders by the id_card_last4 and phone keys.
 */
package com.cyrelio.auth.net.model

import com.google.gson.annotations.SerializedName

data class QueryOrderReq(
    @SerializedName("id_card_last4") val idCardLast4: String,
    @SerializedName("phone") val phone: String,
)
