/*
 * Builds topic strings of the form root/direction/id/stream for the up, dn and dev directions.
 */
package com.calvelia.p8.mqtt

/** 主题拼接。 */
object Topics {
    const val ROOT = "p8/v1"

    /** up/{uid}/{stream} */
    fun up(uid: String, stream: String) = "$ROOT/up/$uid/$stream"

    /** dn/{uid}/{stream} */
    fun dn(uid: String, stream: String) = "$ROOT/dn/$uid/$stream"

    /** dev/{deviceId}/{stream} */
    fun dev(deviceId: String, stream: String) = "$ROOT/dev/$deviceId/$stream"
}
