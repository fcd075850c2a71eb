package com.calvelia.p8.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response of the redeem request: account details, MQTT connection settings
 * and the topics to use.
 */
@Serializable
data class RedeemResponse(
    val status: String = "",
    val email: String = "",
    val uid: String = "",
    @SerialName("mqtt_host") val mqttHost: String = "",
    @SerialName("mqtt_port") val mqttPort: Int = 8883,
    @SerialName("mqtt_username") val mqttUsername: String = "",
    @SerialName("mqtt_password") val mqttPassword: String = "",
    val topics: Map<String, String> = emptyMap(),
)
