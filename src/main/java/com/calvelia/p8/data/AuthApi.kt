package com.calvelia.p8.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Client for the site's POST /api/redeem (one-shot QR login). */
object AuthApi {
    // Site root only (no path).
    const val DEFAULT_BASE = "https://www.redeem-site.example"
    /** The system property p8.base points the app at another site (a local stand-in). */
    val BASE: String get() = System.getProperty("p8.base") ?: DEFAULT_BASE
    /**
     * Extra fields in the server's reply are ignored rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Redeem a scanned token. Returns a [RedeemResult] — never throws. The
     * network call runs on Dispatchers.IO.
     */
    suspend fun redeem(token: String, device: String): RedeemResult = withContext(Dispatchers.IO) {
        try {
            // The device label is cut to 100 characters before sending; the token is sent
            // unchanged.
            val body = json.encodeToString(RedeemReq.serializer(), RedeemReq(token, device.take(100)))
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url("$BASE/api/redeem")
                .post(body)
                .header("User-Agent", "P8-Android")
                .build()
            // use closes the response on every path, including when decoding below throws.
            client.newCall(req).execute().use { resp ->
                val text = resp.body.string()
                if (resp.isSuccessful) {
                    // If a 2xx body fails to decode, the exception is caught below and becomes
                    // Err, so the never-throws promise holds.
                    RedeemResult.Ok(json.decodeFromString(RedeemResponse.serializer(), text))
                } else {
                    RedeemResult.Err(explain(resp.code))
                }
            }
        } catch (e: Exception) {
            RedeemResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun explain(code: Int): String = when (code) {
        404 -> "二维码无效或已被清理，请重新获取"
        409 -> "该二维码已被使用过（每个二维码只能登录一次）"
        410 -> "二维码已过期，请重新获取"
        429 -> "操作过于频繁，请稍后再试"
        in 500..599 -> "服务器暂时不可用（HTTP $code）"
        else -> "登录失败（HTTP $code）"
    }
}
