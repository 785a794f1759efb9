package com.talralix.app

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app auto-update: asks the server for the latest APK and downloads it to the app cache.
 */
object UpdateManager {
    data class Latest(val versionCode: Int, val versionName: String, val url: String, val notes: String)

    // Shared client for the update check and the APK download; each call times out after 120 seconds.
    private val http = OkHttpClient.Builder().callTimeout(120, TimeUnit.SECONDS).build()

    // Returns null when the server answers with an error, an empty body, no positive versionCode or no url.
    // A url starting with "/" is resolved against baseUrl.
    fun check(baseUrl: String): Latest? {
        val req = Request.Builder().url(baseUrl.trimEnd('/') + "/api/android/latest").get().build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            val text = r.body?.string()?.takeIf { it.isNotBlank() } ?: return null
            val o = JSONObject(text)
            val code = o.optInt("versionCode", 0)
            if (code <= 0) return null
            var url = o.optString("url", "")
            if (url.isBlank()) return null
            if (url.startsWith("/")) url = baseUrl.trimEnd('/') + url
            return Latest(code, o.optString("versionName", ""), url, o.optString("notes", ""))
        }
    }

    fun download(ctx: Context, apkUrl: String): File {
        val req = Request.Builder().url(apkUrl).get().build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
            val dir = File(ctx.cacheDir, "updates"); dir.mkdirs()
            val dest = File(dir, "talralix-update.apk")
            if (dest.exists()) dest.delete()
            r.body!!.byteStream().use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
            return dest
        }
    }
}
