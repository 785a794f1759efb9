/*
 * Exposes methods that the WebView page calls through a JavaScript interface. The query methods
 * return their answers directly. The action methods hand work to MainActivity through
 * runOnUiThread, because JavaScript interface calls arrive on a WebView background thread.
 * saveSync writes credentials to shared preferences under the companion's keys, and
 * SyncClient.config later reads them back from there.
 */
package com.talralix.app

import android.content.Context
import android.webkit.JavascriptInterface

/** Methods the WebView page can call through the JavaScript interface. */
class NativeBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun isNative(): Boolean = true

    @JavascriptInterface
    fun appVersion(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun healthAvailable(): Boolean = HealthConnectManager.isAvailable(activity)

    /** Store ingest credentials + server URL. */
    @JavascriptInterface
    fun saveSync(userId: String, syncToken: String, baseUrl: String) {
        // apply() writes asynchronously. SyncClient.config trims each stored value and treats any
        // blank one as unconfigured, so saving a blank field turns syncing off.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_TOKEN, syncToken)
            .putString(KEY_BASE_URL, baseUrl)
            .apply()
    }

    /**
     * runOnUiThread returns Unit, so the page gets no result from these action calls.
     */
    @JavascriptInterface
    fun requestHealthPermissions() = activity.runOnUiThread { activity.requestHealthPermissions() }

    @JavascriptInterface
    fun syncNow() = activity.runOnUiThread { activity.syncNow() }

    /**
     * The day count goes straight to the activity without a range check here.
     */
    @JavascriptInterface
    fun backfill(days: Int) = activity.runOnUiThread { activity.backfill(days) }

    // --- diagnostics + updates ---

    @JavascriptInterface
    fun refreshHealthStatus() = activity.runOnUiThread { activity.refreshHealthStatus() }

    @JavascriptInterface
    fun openHealthConnect() = activity.runOnUiThread { activity.openHealthConnect() }

    @JavascriptInterface
    fun checkForUpdate() = activity.runOnUiThread { activity.checkForUpdate() }

    @JavascriptInterface
    fun installUpdate() = activity.runOnUiThread { activity.installUpdate() }

    /** Runs the activity's data diagnostics on the UI thread. */
    @JavascriptInterface
    fun diagnoseData() = activity.runOnUiThread { activity.diagnoseData() }

    /**
     * These names are shared with SyncClient.config, so renaming one would stop saved credentials
     * from being found.
     */
    companion object {
        const val PREFS = "talralix"
        const val KEY_USER_ID = "userId"
        const val KEY_TOKEN = "syncToken"
        const val KEY_BASE_URL = "baseUrl"
    }
}
