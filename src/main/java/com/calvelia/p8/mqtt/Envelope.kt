/*
 * Builds, encodes and reads the JSON message envelope: envelope() stamps a fresh id and the
 * current time, P8Json decodes sparse input by falling back on each field's default, and summary()
 * and isChatContent() branch on type to read payload strings.
 */
package com.calvelia.p8.mqtt

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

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

val P8Json = Json {
    ignoreUnknownKeys = true   // 宽进：未知字段忽略
    encodeDefaults = true      // 严出：默认值也输出
    /**
     * Also accepts unquoted keys and string values when decoding.
     */
    isLenient = true
}

/**
 * Always stamps version 1 and leaves seq null; ts is epoch milliseconds.
 */
fun envelope(type: String, from: String, to: String,
             payload: JsonObject = JsonObject(emptyMap()), corr: String? = null) =
    Envelope(1, Ids.newId(), System.currentTimeMillis(), type, from, to, corr, payload = payload)

fun jsonOf(vararg pairs: Pair<String, String>): JsonObject = buildJsonObject {
    // A repeated key keeps its last value, since each put replaces the earlier entry.
    for ((k, v) in pairs) put(k, JsonPrimitive(v))
}

/**
 * Absent keys, non-primitive values and JSON null all give an empty string; for example
 * {"count":3} yields "3".
 */
fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/** 一行摘要。 */
fun Envelope.summary(): String = when (type) {
    "task.submit" -> payload.str("intent")
    "task.progress" -> payload.str("text").ifBlank { payload.str("step") }
    "task.result" -> payload.str("text")
    "task.accepted" -> payload.str("note").ifBlank { "已受理" }
    "task.failed" -> payload.str("error")
    "msg.text" -> payload.str("text")
    "sync.response" -> "已同步 ${payload.str("count")} 条"
    "sync.request" -> "请求补拉历史"
    else -> ""
}

/** 是否属于聊天内容。 */
fun Envelope.isChatContent(): Boolean = when (type) {
    "msg.text", "task.submit", "task.result", "task.failed" -> true
    else -> false
}
