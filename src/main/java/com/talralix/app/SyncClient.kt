package com.talralix.app

import android.content.Context
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** POSTs daily metric maps to the Talralix ingest endpoint. */
object SyncClient {

    data class Config(val userId: String, val token: String, val baseUrl: String)

    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Read the saved ingest credentials, or null if not configured. */
    fun config(ctx: Context): Config? {
        val p = ctx.getSharedPreferences(NativeBridge.PREFS, Context.MODE_PRIVATE)
        val userId = p.getString(NativeBridge.KEY_USER_ID, null)?.trim().orEmpty()
        val token = p.getString(NativeBridge.KEY_TOKEN, null)?.trim().orEmpty()
        val base = p.getString(NativeBridge.KEY_BASE_URL, null)?.trim().orEmpty()
        if (userId.isBlank() || token.isBlank() || base.isBlank()) return null
        return Config(userId, token, base)
    }

    /** Post the "today" snapshot. Returns a human-readable summary. Throws on HTTP error. */
    fun postToday(cfg: Config, values: Map<String, Double>): String {
        val body = JSONObject()
        for ((k, v) in values) body.put(k, roundTrip(v))
        val url = "${cfg.baseUrl.trimEnd('/')}/api/v1/sdk/users/${cfg.userId}/sync?key=${cfg.token}"
        val req = Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw RuntimeException("HTTP ${response.code}")
        }
        return values.entries.joinToString(", ") { "${it.key}=${fmt(it.value)}" }
    }

    /**
     * Post a batch of per-day maps for backfill. Each entry: date -> metric map.
     * Body shape: {"days":[{"date":"YYYY-MM-DD","metric":value,...}]}.
     * Returns the number of days posted, or throws on HTTP error.
     */
    fun postDays(cfg: Config, daily: List<Pair<LocalDate, Map<String, Double>>>): Int {
        if (daily.isEmpty()) return 0
        val arr = JSONArray()
        for ((date, values) in daily) {
            val day = JSONObject().put("date", date.toString())
            for ((k, v) in values) day.put(k, roundTrip(v))
            arr.put(day)
        }
        val body = JSONObject().put("days", arr)
        val url = "${cfg.baseUrl.trimEnd('/')}/api/v1/sdk/users/${cfg.userId}/sync?key=${cfg.token}"
        val req = Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw RuntimeException("HTTP ${response.code}")
        }
        return daily.size
    }

    /** Keep whole numbers whole; round others to two decimals. */
    private fun roundTrip(v: Double): Any =
        if (v == floor(v) && !v.isInfinite()) v.toLong()
        else Math.round(v * 100.0) / 100.0

    private fun fmt(v: Double): String =
        if (v == floor(v)) v.toLong().toString() else "%.2f".format(v)
}
