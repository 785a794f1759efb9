/*
 * Hosts the hub page in a WebView and gives it a JavaScript bridge for Health Connect permission
 * requests, syncs, history backfill, diagnostics and self-update. Each action checks its
 * preconditions on the calling thread. It then launches on lifecycleScope, does Health Connect and
 * network work on Dispatchers.IO, and reports back by evaluating an optional window callback on
 * the UI thread. The activity state is hc, web, permLauncher and pendingUpdate. checkForUpdate
 * fills pendingUpdate and installUpdate consumes it. onCreate must finish before any bridge call,
 * because every action uses hc and web.
 */
package com.talralix.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native shell around the Talralix web hub. What it adds natively:
 *
 *  - a JS bridge so the hub can request Health Connect permissions, trigger a
 *    sync, read history (backfill), run diagnostics and self-update,
 *  - cookie persistence + handing links that leave the hub to other apps.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Its host decides which links stay inside the WebView. It is also the update-check base
         * when no sync config is stored.
         */
        const val HUB_URL = "https://hub.example"
    }

    /**
     * Assigned once, at the start of onCreate, before anything reads it. Readable outside the
     * activity but only set here.
     */
    lateinit var hc: HealthConnectManager
        private set
    private lateinit var web: WebView
    /**
     * Registered in onCreate because activity-result launchers must be registered before the
     * activity reaches STARTED.
     */
    private lateinit var permLauncher: ActivityResultLauncher<Set<String>>

    // Latest available update newer than this build.
    private var pendingUpdate: UpdateManager.Latest? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hc = HealthConnectManager(this)

        // Any non-empty grant counts as success, so a partial grant still starts syncing and
        // schedules the background worker.
        permLauncher = registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { granted ->
            if (granted.isNotEmpty()) {
                notifyWeb("permitted", null)
                syncNow()                            // start flowing immediately
                SyncWorker.schedule(this)            // ...and keep doing it in the background
            } else {
                notifyWeb("denied", null)
            }
        }

        web = WebView(this)
        web.setBackgroundColor(Color.parseColor("#0A0B10"))
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Cookies, including third-party ones for this WebView, are accepted so the page's
            // session cookies are kept by CookieManager.
            setAcceptThirdPartyCookies(web, true)
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // In the check below, && binds tighter than ||, so a URL leaves the WebView if its
                // scheme is not http(s) or its host differs from HUB_URL's. For example, mailto:x
                // is handed off, and an https link on the hub host returns false and loads here.
                val scheme = uri.scheme?.lowercase()
                // Only the hub loads here (it gets the bridge); other sites and schemes go to other apps.
                if (scheme != "http" && scheme != "https" || uri.host != Uri.parse(HUB_URL).host) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    catch (_: Exception) { /* no handler installed */ }
                    // Returning true cancels the load in the WebView even when no app could open
                    // the link, so such a tap does nothing.
                    return true
                }
                return false
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // Page console output goes to logcat with level, source and line. Returning true
                // marks the message as handled.
                android.util.Log.i("TalralixWeb", "${m.messageLevel()} ${m.message()} @${m.sourceId()}:${m.lineNumber()}")
                return true
            }
        }

        web.addJavascriptInterface(NativeBridge(this), "TalralixNative")

        // After recreation the saved back/forward history is restored instead of reloading
        // HUB_URL.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl(HUB_URL)

        // Deferred startup work, off the launch path: after a short delay check for an
        // update, then auto-sync if signed in and Health Connect has granted permissions.
        lifecycleScope.launch {
            // Suspends without blocking, so the first page load is not competing with these
            // checks.
            delay(4000)
            checkForUpdate()

            val provisioned = SyncClient.config(this@MainActivity) != null
            // A failing permission query is treated as "nothing granted", which skips auto-sync
            // rather than crashing startup.
            val hcOk = try { hc.grantedPermissions().isNotEmpty() } catch (_: Exception) { false }
            if (HealthConnectManager.isAvailable(this@MainActivity) && provisioned && hcOk) {
                android.util.Log.i("TalralixHC", "auto-sync on launch")
                syncNow()
                SyncWorker.schedule(this@MainActivity)
            }
        }
    }

    // ── Health Connect: request + read + sync ────────────────────────────────

    fun requestHealthPermissions() {
        if (!HealthConnectManager.isAvailable(this)) {
            notifyWeb("error", "Health Connect isn't available on this device"); return
        }
        // Already granted? Don't re-prompt — just (re)start sync.
        lifecycleScope.launch {
            // A failing query becomes an empty set, which leads to the prompt. containsAll needs
            // every permission, so a partial grant prompts again with the full set, even though
            // the launcher callback accepts partial grants.
            val granted = try { hc.grantedPermissions() } catch (_: Exception) { emptySet() }
            if (granted.containsAll(hc.permissions)) {
                notifyWeb("permitted", null)
                syncNow()
            } else {
                // The outcome arrives asynchronously in the permLauncher callback set up in
                // onCreate.
                permLauncher.launch(hc.permissions)
            }
        }
    }

    fun syncNow() {
        if (!HealthConnectManager.isAvailable(this)) {
            notifyWeb("error", "Health Connect isn't available on this device"); return
        }
        val cfg = SyncClient.config(this)
        if (cfg == null) { notifyWeb("error", "Not signed in yet"); return }
        lifecycleScope.launch {
            try {
                // readToday returns metric name to value. An empty map means nothing to send, so
                // the page gets "ok" without any network call.
                val payload = withContext(Dispatchers.IO) { hc.readToday() }
                if (payload.isEmpty()) {
                    notifyWeb("ok", "no data recorded yet today"); return@launch
                }
                val reply = withContext(Dispatchers.IO) { SyncClient.postToday(cfg, payload) }
                android.util.Log.i("TalralixHC", "sync OK -> $reply")
                // The server reply text is passed to the page unchanged as the detail.
                notifyWeb("ok", reply)
            } catch (e: Exception) {
                android.util.Log.e("TalralixHC", "sync FAILED", e)
                notifyWeb("error", e.message ?: "unknown error")
            }
        }
    }

    /** Push fresh native status into the page, bounded by a 20s timeout. If the status
     *  can't be built in time, a degraded "timedOut" status is sent instead. */
    fun refreshHealthStatus() {
        lifecycleScope.launch {
            val json = withContext(Dispatchers.IO) {
                // withTimeoutOrNull yields null after 20s, and the elvis fallback then reports
                // only availability, provisioning and timedOut. The inner timeouts in
                // buildStatusJson (4s + 5s + 9s = 18s) fit under this bound, so it mostly catches
                // the untimed calls.
                withTimeoutOrNull(20_000) { buildStatusJson() }
            } ?: """{"sdkAvailable":${HealthConnectManager.isAvailable(this@MainActivity)},"provisioned":${SyncClient.config(this@MainActivity) != null},"timedOut":true}"""
            // The && guard makes the call a no-op if the page has not defined the callback yet.
            runOnUiThread { web.evaluateJavascript("window.talralixHealthStatus && window.talralixHealthStatus($json)", null) }
        }
    }

    /** Assembles the status object. Health Connect calls are time-bounded, and the
     *  permission and data reads fall back to empty values instead of failing. */
    private suspend fun buildStatusJson(): String {
        val sdkAvailable = HealthConnectManager.isAvailable(this)
        val obj = JSONObject().apply {
            put("sdkAvailable", sdkAvailable)
            put("sdkStatus", HealthConnectManager.sdkStatus(this@MainActivity))
            put("provisioned", SyncClient.config(this@MainActivity) != null)
            put("appVersionName", BuildConfig.VERSION_NAME)
            put("appVersionCode", BuildConfig.VERSION_CODE)
            put("readTotal", hc.readPermissions.size)
            // A slow or hung scheduling query is reported as not scheduled after 4s.
            val scheduled = withTimeoutOrNull(4_000) { SyncWorker.isScheduled(this@MainActivity) }
            put("autosyncScheduled", scheduled ?: false)
        }
        // Without the SDK the page still gets the same permission and data keys with zero/false
        // values. Only "metrics" is left out.
        if (!sdkAvailable) {
            obj.put("readGranted", 0)
            obj.put("backgroundGranted", false)
            obj.put("historyGranted", false)
            obj.put("hasData", false)
            obj.put("metricCount", 0)
            return obj.toString()
        }

        // Permissions grid — bounded so a slow Health Connect binder can't stall the page.
        val granted: Set<String> = try {
            // Timeouts give null (handled by the elvis); the catch handles exceptions from the
            // query itself.
            withTimeoutOrNull(5_000) { hc.grantedPermissions() } ?: emptySet()
        } catch (_: Exception) { emptySet() }
        // Counts how many of the read permissions are granted. With readTotal 10 and 7 granted,
        // the page sees 7 of 10.
        obj.put("readGranted", hc.readPermissions.count { it in granted })
        obj.put("backgroundGranted", hc.backgroundPermission in granted)
        obj.put("historyGranted", hc.historyPermission in granted)

        // Today's readings, bounded the same way.
        val today: Map<String, Double> = try {
            withTimeoutOrNull(9_000) { hc.readToday() } ?: emptyMap()
        } catch (_: Exception) { emptyMap() }
        obj.put("hasData", today.isNotEmpty())
        obj.put("metricCount", today.size)
        // Only metric names are sent; the values stay on the device here.
        obj.put("metrics", JSONArray(today.keys.toList()))
        return obj.toString()
    }

    /** Deep-link to Health Connect's own settings page, falling back to the
     *  platform's Health Connect home settings action. */
    fun openHealthConnect() {
        // Tried in order. The first action that starts returns immediately, and a missing handler
        // moves on to the next.
        val actions = listOf(
            HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS,
            "android.health.connect.action.HEALTH_HOME_SETTINGS",
        )
        for (a in actions) {
            try { startActivity(Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
            catch (_: Exception) { /* try next */ }
        }
        notifyWeb("error", "Couldn't open Health Connect settings")
    }

    // ── Self-update ──────────────────────────────────────────────────────────

    /** Asks the hub for a build newer than this one and reports the result to the
     *  page. Errors during the check are treated as "no update". */
    fun checkForUpdate() {
        // Checks against the signed-in server when a config exists, otherwise against HUB_URL.
        val baseUrl = SyncClient.config(this)?.baseUrl ?: HUB_URL
        lifecycleScope.launch {
            val latest = withContext(Dispatchers.IO) {
                try { UpdateManager.check(baseUrl) } catch (_: Exception) { null }
            }
            // Only a strictly higher versionCode counts. With this build at 12, a server build of
            // 12 gives false and clears pendingUpdate.
            val newer = latest != null && latest.versionCode > BuildConfig.VERSION_CODE
            pendingUpdate = if (newer) latest else null
            val js = "window.talralixUpdate && window.talralixUpdate(" +
                "$newer, ${jsStr(latest?.versionName ?: "")}, ${jsStr(latest?.notes ?: "")})"
            runOnUiThread { web.evaluateJavascript(js, null) }
        }
    }

    /** Downloads the pending update and hands it to the system installer. Needs the
     *  one-time "install unknown apps" grant for Talralix. */
    fun installUpdate() {
        val u = pendingUpdate
        // Without a known update, this only runs a fresh check, so the user has to tap Update
        // again once it reports.
        if (u == null) { checkForUpdate(); return }
        // Without the unknown-sources grant it opens that settings page for this package and
        // stops. The download starts on the next tap.
        if (!packageManager.canRequestPackageInstalls()) {
            notifyUpdate("Allow installing apps from Talralix, then tap Update again")
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")))
            } catch (_: Exception) {}
            return
        }
        notifyUpdate("Downloading update ${u.versionName}…")
        lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) { UpdateManager.download(this@MainActivity, u.url) }
                // getUriForFile throws if no FileProvider with this authority covers the file.
                // That lands in the catch below as "Update failed".
                val uri = FileProvider.getUriForFile(
                    this@MainActivity, "$packageName.updates", apk)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the system installer open the content URI. NEW_TASK
                    // starts it as its own task.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                // Sent once the installer screen is launched, not when installation completes.
                notifyUpdate("Follow the prompt to finish updating.")
            } catch (e: Exception) {
                android.util.Log.e("TalralixHC", "update failed", e)
                notifyUpdate("Update failed: ${e.message ?: "unknown error"}")
            }
        }
    }

    private fun notifyUpdate(msg: String) {
        // Callers include coroutines and bridge calls, and evaluateJavascript must run on the UI
        // thread. runOnUiThread runs the block at once when already there.
        runOnUiThread {
            web.evaluateJavascript(
                "window.talralixUpdateStatus && window.talralixUpdateStatus(${jsStr(msg)})", null)
        }
    }

    /** Quotes a string as a single-quoted JS literal. */
    private fun jsStr(s: String): String =
        "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ") + "'"

    /** Reads the last [days] days from Health Connect and posts them to the hub. */
    fun backfill(days: Int) {
        if (!HealthConnectManager.isAvailable(this)) {
            notifyWeb("error", "Health Connect isn't available on this device"); return
        }
        val cfg = SyncClient.config(this)
        if (cfg == null) { notifyWeb("error", "Not signed in yet"); return }
        // Sent before any reading starts, so the page can show progress during a long read.
        notifyWeb("info", "Filling in the last $days days…")
        lifecycleScope.launch {
            try {
                val daily = withContext(Dispatchers.IO) { hc.readDaily(days) }
                // postDays returns the number of days it posted, which is what the page is told.
                val posted = withContext(Dispatchers.IO) { SyncClient.postDays(cfg, daily) }
                android.util.Log.i("TalralixHC", "backfill posted $posted days")
                notifyWeb("ok", "filled in $posted day(s) of history")
            } catch (e: Exception) {
                android.util.Log.e("TalralixHC", "backfill failed", e)
                notifyWeb("error", e.message ?: "backfill failed")
            }
        }
    }

    /** Reports which health metrics have data in the last 30 days to the page's
     *  diagnostics callback (null when Health Connect is unavailable or times out). */
    fun diagnoseData() {
        // This early reply runs on the calling thread without runOnUiThread, unlike the replies
        // below.
        if (!HealthConnectManager.isAvailable(this)) {
            // Still reply so the page gets an answer.
            web.evaluateJavascript("window.talralixDiagnostics && window.talralixDiagnostics(null)", null)
            return
        }
        lifecycleScope.launch {
            // Bounded and guarded like the status read.
            val present = withContext(Dispatchers.IO) {
                withTimeoutOrNull(20_000) {
                    // The try sits inside the timeout, so a failing query yields an empty set
                    // ("[]"), while only a timeout yields null ("null").
                    try { hc.presentMetrics(30) } catch (_: Exception) { emptySet<String>() }
                }
            }
            val arr = present?.let { JSONArray(it.toList()).toString() } ?: "null"
            runOnUiThread {
                web.evaluateJavascript(
                    "window.talralixDiagnostics && window.talralixDiagnostics($arr)", null)
            }
        }
    }

    private fun notifyWeb(status: String, detail: String?) {
        // Same escaping as jsStr: backslashes and single quotes are escaped and newlines become
        // spaces, so "it's" arrives as 'it\'s'. status is inserted as-is; callers here pass fixed
        // words.
        val safe = (detail ?: "").replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
        runOnUiThread {
            web.evaluateJavascript("window.talralixOnSync && window.talralixOnSync('$status','$safe')", null)
        }
    }

    override fun onResume() {
        // onResume also follows onCreate on first launch. So status and update checks run at
        // launch too, and the update check runs again after the 4s delay.
        super.onResume()
        // Only once the WebView has been created.
        if (::web.isInitialized) {
            refreshHealthStatus()   // re-check grants/availability when the user returns
            checkForUpdate()        // pick up any build published while away
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history that onCreate hands to restoreState.
        web.saveState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back navigates the WebView history first.
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack()
            return true
        }
        // With no page history left, Back falls through to the default activity handling.
        return super.onKeyDown(keyCode, event)
    }
}
