/*
 * Keeps broker credentials, settings flags, the email and a per-install id in one private
 * SharedPreferences file named p8. init must run before any property is read or written, because
 * every accessor uses the lateinit prefs and would throw otherwise. Writes go through apply, so
 * they are saved asynchronously.
 */
package com.calvelia.p8.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object CredStore {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("p8", Context.MODE_PRIVATE)
    }

    var config: BrokerConfig?
        get() {
            // A config exists only when host, user and pass are all stored; the port falls back to
            // 8883.
            val h = sp.getString("host", null) ?: return null
            val u = sp.getString("user", null) ?: return null
            val p = sp.getString("pass", null) ?: return null
            val port = sp.getInt("port", 8883)
            return BrokerConfig(h, port, u, p)
        }
        set(v) {
            sp.edit().apply {
                if (v == null) {
                    // Null clears the whole file, so the flags, the email and the install id are
                    // wiped too, not just the credentials.
                    clear()
                } else {
                    putString("host", v.host)
                    putInt("port", v.port)
                    putString("user", v.username)
                    putString("pass", v.password)
                }
                apply()
            }
        }

    /** Auto-start flag. Default on. */
    var autoStart: Boolean
        get() = sp.getBoolean("autostart", true)
        set(v) = sp.edit().putBoolean("autostart", v).apply()

    /** The stored email; empty when unset. */
    var email: String
        get() = sp.getString("email", "") ?: ""
        set(v) = sp.edit().putString("email", v).apply()

    /** Chat-only mode flag. Default on. */
    var chatOnly: Boolean
        get() = sp.getBoolean("chat_only", true)
        set(v) = sp.edit().putBoolean("chat_only", v).apply()

    /**
     * Stable per-install random id: 12 hex chars from a UUID, generated once
     * and persisted.
     */
    val installId: String
        get() {
            sp.getString("install_id", null)?.let { return it }
            // Takes the UUID's 32 hex characters without dashes and keeps the first 12.
            val id = UUID.randomUUID().toString().replace("-", "").take(12)
            sp.edit().putString("install_id", id).apply()
            return id
        }
}
