/*
 * Holds the state for logging in to an MQTT broker and sending chat commands, and shows each piece
 * to the UI as a read-only StateFlow. Login comes from a QR code or from hand-entered parameters.
 * A QR code can be decoded from an image or taken as raw text, and its token is exchanged for
 * broker credentials through AuthApi.redeem. Both login paths store the config in CredStore, start
 * MqttService and then call MqttManager.connect. logout undoes this: it stops the service,
 * disconnects, clears the stored credentials and resets the local flows, but leaves the chat-only
 * flag as it is.
 */
package com.calvelia.p8.ui

import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.calvelia.p8.data.AuthApi
import com.calvelia.p8.data.BrokerConfig
import com.calvelia.p8.data.CredStore
import com.calvelia.p8.data.RedeemResponse
import com.calvelia.p8.data.RedeemResult
import com.calvelia.p8.data.TokenParser
import com.calvelia.p8.mqtt.ConnState
import com.calvelia.p8.mqtt.LogLine
import com.calvelia.p8.mqtt.MqttManager
import com.calvelia.p8.mqtt.MqttService
import com.calvelia.p8.mqtt.Topics
import com.calvelia.p8.mqtt.envelope
import com.calvelia.p8.mqtt.jsonOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel : ViewModel() {
    val connState: StateFlow<ConnState> = MqttManager.state

    private val _lines = MutableStateFlow<List<LogLine>>(emptyList())
    val lines: StateFlow<List<LogLine>> = _lines.asStateFlow()

    /**
     * Starts as true when CredStore already holds a config from an earlier session, so a restart
     * can skip the login screen.
     */
    private val _loggedIn = MutableStateFlow(CredStore.config != null)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    private val _scanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val scanState: StateFlow<ScanState> = _scanState.asStateFlow()

    // 接入方（仅对话）模式，持久化在 CredStore
    private val _chatOnly = MutableStateFlow(CredStore.chatOnly)
    val chatOnly: StateFlow<Boolean> = _chatOnly.asStateFlow()

    // 图片二维码识别状态
    private val _imageScan = MutableStateFlow<ImageScanState>(ImageScanState.Idle)
    val imageScan: StateFlow<ImageScanState> = _imageScan.asStateFlow()

    init {
        viewModelScope.launch {
            MqttManager.log.collect { line ->
                _lines.update { (it + line).takeLast(600) }
            }
        }
    }

    /** 切换「接入方（仅对话）」模式，持久化 */
    fun toggleChatOnly() {
        val v = !_chatOnly.value
        _chatOnly.value = v
        CredStore.chatOnly = v
    }

    fun resetImageScan() { _imageScan.value = ImageScanState.Idle }

    /**
     * 从图片识别二维码。识别到内容 → 交给 scanLogin() 走同一条换票据流程；
     * 识别不到或解码出错 → 提示错误。
     */
    fun decodeImage(ctx: Context, uri: Uri) {
        _imageScan.value = ImageScanState.Working
        viewModelScope.launch {
            // Decoding runs on the IO dispatcher, and any exception becomes null. A decoder
            // failure therefore shows the same "no QR code" error as an image with no code in it.
            val code = withContext(Dispatchers.IO) { runCatching { ImageQrDecoder.decode(ctx, uri) }.getOrNull() }
            if (code.isNullOrBlank()) {
                _imageScan.value = ImageScanState.Error(
                    "这张图里没有识别到二维码。请确认是邮件里的登录二维码图片（未被裁剪、未过度压缩）。"
                )
                return@launch
            }
            _imageScan.value = ImageScanState.Decoded(code)
            // The decoded text goes through scanLogin, so the image path shares its guard against
            // repeated attempts.
            scanLogin(ctx, code)
        }
    }

    fun resetScan() {
        _scanState.value = ScanState.Idle
    }

    /** 扫/粘 二维码：解析 token → 换票据 → 自动连接。幂等（重复扫不会连续触发）。 */
    fun scanLogin(ctx: Context, raw: String) {
        val cur = _scanState.value
        // This guard makes scanning idempotent: calls are ignored while a redeem is running or
        // after it succeeded. The Idle and Error states both let a new attempt start.
        if (cur is ScanState.Working || cur is ScanState.Done) return
        val token = TokenParser.extract(raw)
        if (token == null) {
            _scanState.value = ScanState.Error("无法识别二维码内容，请确认扫描的是 P8 登录二维码")
            return
        }
        _scanState.value = ScanState.Working
        viewModelScope.launch {
            // For example, manufacturer "Acme" and model "X1" give "Acme X1". The trim removes the
            // stray space if either value is blank.
            val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            when (val res = AuthApi.redeem(token, model)) {
                is RedeemResult.Ok -> applyCredentials(ctx, res.resp)
                is RedeemResult.Err -> _scanState.value = ScanState.Error(res.message)
            }
        }
    }

    private fun applyCredentials(ctx: Context, r: RedeemResponse) {
        // Only a blank username or password rejects the response. A blank host or a port of zero
        // or less falls back to the defaults below.
        if (r.mqttUsername.isBlank() || r.mqttPassword.isBlank()) {
            _scanState.value = ScanState.Error("服务器返回的连接凭据不完整")
            return
        }
        val cfg = BrokerConfig(
            host = r.mqttHost.ifBlank { "mqtt.broker.example" },
            port = if (r.mqttPort > 0) r.mqttPort else 8883,
            username = r.mqttUsername,
            password = r.mqttPassword
        )
        // Credentials are saved before connecting. send() reads the username from CredStore, and
        // the next launch starts logged in.
        CredStore.config = cfg
        CredStore.email = r.email
        _scanState.value = ScanState.Done
        _loggedIn.value = true
        MqttService.start(ctx)
        MqttManager.connect(cfg)
    }

    /** 直接填连接参数登录（不走二维码） */
    fun login(ctx: Context, host: String, port: Int, user: String, pass: String) {
        // Trims the host and user but not the password, does no validation and leaves scanState
        // unchanged.
        val cfg = BrokerConfig(host.trim(), port, user.trim(), pass)
        CredStore.config = cfg
        _loggedIn.value = true
        MqttService.start(ctx)
        MqttManager.connect(cfg)
    }

    fun send(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        // With no stored config, the message is dropped without any error.
        val user = CredStore.config?.username ?: return
        // Wraps the text as the "intent" of a task.submit envelope from "user:<name>" to "sys",
        // published on the user's "cmd" up topic.
        MqttManager.publish(Topics.up(user, "cmd"), envelope("task.submit", "user:$user", "sys", jsonOf("intent" to t)), 1)
    }

    /** 手动重连 */
    fun reconnectNow() {
        MqttManager.reconnect()
    }

    fun logout(ctx: Context) {
        MqttService.stop(ctx)
        MqttManager.disconnect()
        // Clearing the config also makes the next AppViewModel start with loggedIn false.
        CredStore.config = null
        CredStore.email = ""
        _scanState.value = ScanState.Idle
        _imageScan.value = ImageScanState.Idle
        _lines.value = emptyList()
        _loggedIn.value = false
    }

    fun clearLog() { _lines.value = emptyList() }
}
