/*
 * Runs as a foreground service that keeps the process alive for MqttManager. On create it posts a
 * notification, connects with the saved config if there is one, and rewrites the notification text
 * on each connection state change. onDestroy only stops the state collection; it does not call
 * MqttManager.disconnect().
 */
package com.calvelia.p8.mqtt

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.calvelia.p8.MainActivity
import com.calvelia.p8.R
import com.calvelia.p8.data.CredStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 前台服务：单例 MqttManager 持连接，本服务只负责：
 * 启动 => 取配置 => connect；连接状态变化更新通知。
 */
class MqttService : Service() {

    companion object {
        fun start(ctx: Context) {
            // startForegroundService obliges the service to call startForeground soon after
            // starting, which onCreate does.
            ctx.startForegroundService(Intent(ctx, MqttService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MqttService::class.java))
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var stateJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // The updates below reuse id 1001, so each notify replaces this notification rather than
        // adding another one.
        startForeground(1001, buildNotification("正在连接…"))

        stateJob = scope.launch {
            // state is a StateFlow, so the current state is delivered at once and replaces the
            // initial text.
            MqttManager.state.collectLatest { s ->
                val text = when (s) {
                    is ConnState.Connected -> "已连接 · ${CredStore.config?.username.orEmpty()}"
                    ConnState.Connecting -> "正在连接…"
                    is ConnState.Reconnecting -> "重连中…"
                    is ConnState.Failed -> "连接失败：${s.reason}"
                    ConnState.Disconnected -> "已断开"
                    ConnState.Idle -> "空闲"
                }
                runCatching { getSystemService(NotificationManager::class.java).notify(1001, buildNotification(text)) }
            }
        }

        // With no saved config nothing connects, and the notification shows the manager's current
        // state, for example Idle.
        CredStore.config?.let { MqttManager.connect(it) }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * connects again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stateJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, "p8_foreground")
            .setContentTitle("P8")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_p8)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
