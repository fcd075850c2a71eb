package com.calvelia.p8.mqtt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calvelia.p8.data.CredStore

/** Starts the service on boot / package replace when a config exists and
 *  auto-start is enabled. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        // A null intent or any other action falls through and does nothing.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Requires both a stored config and auto-start enabled.
                if (CredStore.config != null && CredStore.autoStart) MqttService.start(ctx)
            }
        }
    }
}
