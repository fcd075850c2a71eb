/*
 * Builds 26-character ids from a 10-symbol time prefix, most significant symbol first, followed by
 * 16 random symbols.
 */
package com.calvelia.p8.mqtt

import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/** ULID 风格的 ID 生成器：10 位时间 + 16 位随机。 */
object Ids {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val last = AtomicLong(0)

    fun newId(): String {
        val t = maxOf(System.currentTimeMillis(), last.get())
        last.set(t)

        val sb = StringBuilder(26)
        var v = t
        val tc = CharArray(10)
        // Fills from the right at 5 bits per symbol; for example, t = 33 gives the time part
        // 0000000011.
        for (i in 9 downTo 0) {
            tc[i] = ALPHABET[(v and 0x1F).toInt()]
            v = v shr 5
        }
        sb.append(tc)
        repeat(16) { sb.append(ALPHABET[Random.nextInt(32)]) }
        return sb.toString()
    }
}
