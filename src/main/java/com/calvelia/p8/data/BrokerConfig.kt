package com.calvelia.p8.data

import android.os.Build

/** Broker credentials + device identity. Secrets live in SharedPreferences. */
data class BrokerConfig(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
) {
    /** Device id from the model name: spaces become dashes, lowercased. */
    val deviceId: String
        get() = Build.MODEL.replace(" ", "-").lowercase()
}
