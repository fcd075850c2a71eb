package com.calvelia.p8.mqtt

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Wire-format envelope. */
@Serializable
data class Envelope(
    val v: Int = 1,
    val id: String = "",
    val ts: Long = 0L,
    val type: String = "",
    val from: String = "",
    val to: String = "",
    val corr: String? = null,
    val seq: Int? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
)
