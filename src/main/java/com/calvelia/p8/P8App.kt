package com.calvelia.p8

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.calvelia.p8.data.CredStore
import com.calvelia.p8.mqtt.MqttManager

/**
 * The start: runs before any activity, service or receiver, so CredStore is ready for them, and
 * creates the channel that MqttService's notification posts to.
 */
class P8App : Application() {
    override fun onCreate() {
        super.onCreate()
        CredStore.init(this)
        MqttManager.init(this)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("p8_foreground", "P8 连接", NotificationManager.IMPORTANCE_LOW)
        )
    }
}
