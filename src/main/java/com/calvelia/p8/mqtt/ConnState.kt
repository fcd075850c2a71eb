/*
 * Closed set of broker connection states; Connected records the server URI and a reconnect flag,
 * while Reconnecting and Failed carry a reason string.
 */
package com.calvelia.p8.mqtt

/** Broker connection state. */
sealed class ConnState {
    data object Idle : ConnState()
    data object Connecting : ConnState()
    data class Connected(val serverUri: String, val reconnect: Boolean) : ConnState()
    data class Reconnecting(val reason: String) : ConnState()
    data class Failed(val reason: String) : ConnState()
    data object Disconnected : ConnState()
}
