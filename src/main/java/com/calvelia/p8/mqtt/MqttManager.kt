/*
 * Holds one process-wide MQTT client over TLS and exposes its connection state, a log of raw
 * frames and decoded envelopes as flows. connect() marks Connecting under connectLock and launches
 * doConnect on the IO scope. doConnect discards any old client, builds a new one with callbacks
 * and connects. It installs the new client only if config is unchanged and no other client has
 * taken the slot. The callbacks subscribe on every connect, drop envelopes whose id was already
 * seen, and fan the rest out to log and incoming. publish(), publishPresence() and isConnected()
 * read client, so they work only after installation; reconnect() and disconnect() clear config so
 * a running doConnect cannot install its client.
 */
package com.calvelia.p8.mqtt

import android.content.Context
import android.util.Log
import com.calvelia.p8.data.BrokerConfig
import com.calvelia.p8.data.CredStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

private const val TAG = "MqttManager"

/**
 * MQTT 连接管理器（单例）。
 *
 * 连接成功后自动订阅 [Topics.dn] 和 [Topics.dev] 下的全部主题。
 *
 * 连接、发布与断开在 [scope]（IO 调度器）中执行。
 * 状态通过 [state] StateFlow 对外暴露；收到的消息通过 [incoming] SharedFlow 推送。
 */
object MqttManager {

    /** 协程作用域 — 生命周期与进程同寿（单例）。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /* ── 对外状态 ────────────────────────────────────────────────── */

    private val _state = MutableStateFlow<ConnState>(ConnState.Idle)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    /**
     * 每条收发的原始帧，按到达顺序投递。
     * [MutableSharedFlow] 额外缓冲 512 条，tryEmit 不会挂起。
     */
    private val _log = MutableSharedFlow<LogLine>(extraBufferCapacity = 512)
    /**
     * With no collectors, lines are dropped. If a collector falls more than 512 lines behind,
     * tryEmit returns false and the line is lost rather than blocking the MQTT thread.
     */
    val log = _log.asSharedFlow()

    /** 向日志缓冲追加一行。 */
    private fun emit(dir: String, topic: String, text: String, kind: String = "", summary: String = "", isChat: Boolean = false) {
        _log.tryEmit(LogLine(System.currentTimeMillis(), dir, topic, text, kind, summary, isChat))
    }

    /** 解码后收到的信封。 */
    private val _incoming = MutableSharedFlow<Envelope>(extraBufferCapacity = 256)
    val incoming = _incoming.asSharedFlow()

    /* ── 内部状态 ────────────────────────────────────────────────── */

    @Volatile private var client: MqttAsyncClient? = null
    /**
     * Written only under connectLock, this is the config callers currently want; doConnect
     * compares against it before installing its client.
     */
    @Volatile var config: BrokerConfig? = null
        private set

    /** 并发进入 connect() 时的互斥（标记 _state=Connecting 前原子检查）。 */
    private val connectLock = Any()

    /**
     * 已处理过的信封 id。
     * 用于抑制 QoS1 至少一次投递导致的重复。LinkedHashSet 保插入顺序，
     * 超过 512 条时裁掉最老项。读写均在 seenIds 自身上加锁。
     */
    private val seenIds = object : LinkedHashSet<String>() {
        override fun add(element: String): Boolean {
            val ok = super.add(element)
            // The iterator yields the oldest insertion, so adding the 513th id evicts the first.
            // Re-adding a known id returns false and does not move it.
            while (size > 512) remove(iterator().next())
            return ok
        }
    }

    /* ── 初始化 ──────────────────────────────────────────────────── */

    /** 初始化入口，当前不做任何事。 */
    fun init(ctx: Context) {
    }

    /* ── 连接 ────────────────────────────────────────────────────── */

    /**
     * 发起（或重发起）MQTT 连接。
     *
     * - [cfg]：服务器参数。
     * - 若已在用同一配置连接或连接中，直接返回。
     */
    fun connect(cfg: BrokerConfig) {
        // 用同一把锁把「检查 + 标记 Connecting」原子化：
        // 保证并发调用最多只有一个进入 doConnect，避免开出两个同 clientId 的客户端互顶掉线。
        synchronized(connectLock) {
            val now = _state.value
            // Equality is BrokerConfig's equals. A different config, or the same one while Idle,
            // Failed, Reconnecting or Disconnected, goes on to a new attempt.
            if (config == cfg && (now is ConnState.Connecting || now is ConnState.Connected)) {
                Log.d(TAG, "connect() 跳过：当前状态已是 $now")
                return
            }
            config = cfg
            _state.value = ConnState.Connecting
        }

        // Network work runs outside the lock, so a slow connect never blocks other callers waiting
        // on connectLock.
        scope.launch {
            doConnect(cfg)
        }
    }

    private suspend fun doConnect(cfg: BrokerConfig) {
        try {
            // 清理旧客户端。取出后立刻置空引用，保证其他路径不会再用到它。
            val old = synchronized(connectLock) { client.also { client = null } }
            if (old != null) {
                // Errors while tearing down the old client are ignored so they cannot abort the
                // new connection.
                runCatching { if (old.isConnected) old.disconnectForcibly() }
                runCatching { old.close() }
            }

            val serverUri = "ssl://${cfg.host}:${cfg.port}"
            // 把 username 混进 clientId，避免不同用户共用同一安装标识时 clientId 相撞而互相踢。
            val clientId = "p8-${cfg.username.take(24)}-${CredStore.installId}"
            // MemoryPersistence keeps in-flight QoS 1 state only in memory, so that state is lost
            // with the process.
            val cli = MqttAsyncClient(serverUri, clientId, MemoryPersistence())

            cli.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    // This runs before doConnect installs cli, so on the first connect the state
                    // is Connected while client is still null.
                    _state.value = ConnState.Connected(serverURI ?: serverUri, reconnect)
                    synchronized(seenIds) { seenIds.clear() }       // 重连后新投递链路，清掉旧 id 防错杀
                    emit("SYS", "", "${if (reconnect) "已重连 " else "已连接 "}$serverURI")
                    subscribeAll(cli, cfg.username)
                    // 首次连接时 client 尚未就位（见下方 installed），在线 presence 由 doConnect 发布。
                    if (reconnect) publishPresence("online")
                }
                override fun connectionLost(cause: Throwable?) {
                    val reason = cause?.message ?: "连接断开"
                    // With automatic reconnect on, Paho retries by itself, so the state becomes
                    // Reconnecting rather than Failed.
                    _state.value = ConnState.Reconnecting(reason)
                    emit("SYS", "", "连接断开：$reason")
                }
                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    if (topic == null || message == null) return
                    val payload = message.payload ?: return
                    val raw = String(payload, Charsets.UTF_8)
                    // Payloads that are not valid envelopes decode to null. They skip the dedupe,
                    // are still logged with an empty kind and summary, and never reach incoming.
                    val env = runCatching { P8Json.decodeFromString<Envelope>(raw) }.getOrNull()
                    // QoS1 至少一次投递可能重复送达同一个 Envelope。
                    // 按体内 envelope.id 去重，最近 512 条里已出现过的丢弃。
                    if (env != null) {
                        // The lock pairs with the clear() in connectComplete; add returns false
                        // for an id already among the last 512.
                        val isNew = synchronized(seenIds) { seenIds.add(env.id) }
                        if (!isNew) {
                            Log.d(TAG, "重复投递，忽略 id=${env.id}")
                            return
                        }
                    }
                    emit("IN", topic, raw, env?.type ?: "", env?.summary() ?: "", env != null && env.isChatContent())
                    // tryEmit may drop the envelope when incoming's buffer is full, even though
                    // its id is already recorded as seen.
                    if (env != null) _incoming.tryEmit(env)
                }
                override fun deliveryComplete(token: IMqttDeliveryToken?) { /* 发送确认 */ }
            })

            val opts = MqttConnectOptions().apply {
                isCleanSession = false           // 保持持久订阅
                isAutomaticReconnect = true      // 断线自动重连
                maxReconnectDelay = 60_000       // 最大重连间隔 60 秒
                keepAliveInterval = 60           // 60 秒心跳
                connectionTimeout = 30           // 连接超时 30 秒
                userName = cfg.username
                password = cfg.password.toCharArray()
                // LWT：非优雅断开时 broker 代发离线 presence
                val will = """{"v":1,"id":"will","ts":0,"type":"sys.presence","from":"user:${cfg.username}","to":"sys","payload":{"state":"offline"}}"""
                // The will goes to the same retained presence topic as publishPresence. After an
                // abrupt drop, the broker replaces the retained online state with offline.
                setWill(Topics.up(cfg.username, "presence"), will.toByteArray(Charsets.UTF_8), 1, true)
            }

            // A failed or rejected connect throws here and ends in the catch, which sets Failed.
            cli.connect(opts).waitForCompletion(30_000)
            // 连接期间若配置已变或已有其他客户端就位，丢弃本次客户端
            val installed = synchronized(connectLock) {
                // For example, if disconnect() or reconnect() ran during the wait, config is null
                // or different and this client is discarded.
                if (client == null && config == cfg) {
                    client = cli
                    true
                } else {
                    false
                }
            }
            if (!installed) {
                runCatching { cli.disconnectForcibly() }
                runCatching { cli.close() }
            } else publishPresence("online")
        } catch (e: Exception) {
            _state.value = ConnState.Failed(e.message ?: e.javaClass.simpleName)
            emit("ERR", "", "连接失败：${e.message}")
        }
    }

    /* ── 订阅 ────────────────────────────────────────────────────── */

    private fun subscribeAll(cli: MqttAsyncClient, uid: String) {
        // Both filters are keyed by the username; dev receives it in place of a device id.
        val topics = arrayOf(Topics.dn(uid, "#"), Topics.dev(uid, "#"))
        val qos = intArrayOf(1, 1)
        runCatching {
            // A subscribe failure is only logged, and the connection stays up without these
            // subscriptions.
            cli.subscribe(topics, qos).waitForCompletion(15_000)
            emit("SYS", "", "已订阅 ${topics.joinToString(", ")}")
        }.onFailure { e ->
            emit("ERR", "", "订阅失败：${e.message}")
        }
    }

    /* ── 发布存在感 ──────────────────────────────────────────────── */

    /** 发布在线/离线存在感。返回发布任务。 */
    fun publishPresence(state: String): Job? {
        val uid = config?.username ?: return null
        val env = envelope("sys.presence", "user:$uid", "sys", jsonOf("state" to state))
        // Retained so the broker keeps the latest presence per user, on the same topic as the
        // will.
        return publish(Topics.up(uid, "presence"), env, qos = 1, retain = true)
    }

    /* ── 发布信封 ────────────────────────────────────────────────── */

    /**
     * 编码 + 发布一条信封。
     *
     * - [topic]：MQTT 主题。
     * - [env]：信封。
     * - [qos]：消息质量（默认 1 — 至少一次）。
     * - [retain]：是否保留。
     */
    fun publish(topic: String, env: Envelope, qos: Int = 1, retain: Boolean = false): Job {
        return scope.launch {
            // Read once so a concurrent disconnect that nulls client cannot change the instance
            // used below.
            val cli = client
            if (cli == null || !cli.isConnected) {
                // Nothing is queued; a message sent while disconnected is only logged as an error.
                emit("ERR", topic, "未连接，发送失败")
                return@launch
            }
            val json = P8Json.encodeToString(env)
            try {
                val msg = MqttMessage(json.toByteArray(Charsets.UTF_8)).apply {
                    this.qos = qos
                    isRetained = retain
                }
                cli.publish(topic, msg).waitForCompletion(15_000)
                emit("OUT", topic, json, env.type, env.summary(), env.isChatContent())
            } catch (e: Exception) {
                emit("ERR", topic, "发送失败：${e.message}", env.type)
            }
        }
    }

    /* ── 重连 ────────────────────────────────────────────────────── */

    /**
     * 强制重连：清空当前配置并置为 Disconnected，再用原配置（或 [CredStore] 中保存的配置）重新连接。
     */
    fun reconnect() {
        val last = synchronized(connectLock) {
            val prev = config
            // Nulling config makes connect() skip its already-connected check and stops any
            // running doConnect from installing its client.
            config = null
            _state.value = ConnState.Disconnected
            prev
        }
        val cfg = last ?: CredStore.config
        if (cfg != null) connect(cfg)
    }

    /* ── 断开 ────────────────────────────────────────────────────── */

    fun disconnect() {
        scope.launch {
            // 等离线 presence 发出后再取走客户端，否则它会因「未连接」被丢弃。
            runCatching { publishPresence("offline")?.join() }
            // 取出并置空，保证 isConnected() 在状态切换瞬间就返回 false；
            // 同时清掉 config，使仍在运行的旧 doConnect 无法通过 cfg == config 检查把 client 写回。
            val c = synchronized(connectLock) {
                val held = client
                client = null
                config = null
                held
            }
            // A normal MQTT disconnect does not trigger the will, so the offline presence above is
            // the only one sent on this path.
            runCatching { c?.disconnect()?.waitForCompletion(5_000) }
            runCatching { c?.close() }
            _state.value = ConnState.Disconnected
            emit("SYS", "", "已断开")
        }
    }

    /* ── 查询 ────────────────────────────────────────────────────── */

    fun isConnected(): Boolean = client?.isConnected == true
}
