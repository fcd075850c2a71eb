package com.calvelia.p8.mqtt

/** 日志的一行。 */
data class LogLine(
    val ts: Long,
    val dir: String,
    val topic: String,
    val text: String,
    val kind: String = "",
    val summary: String = "",
    val isChat: Boolean = false
)
