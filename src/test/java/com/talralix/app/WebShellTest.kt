/*
 * Tests the WebView shell through the shadow of MainActivity's WebView. It covers the settings,
 * and the WebViewClient's choice between loading a link in place and handing it to another app. It
 * also covers back navigation, state kept across recreation and the bridge's simple answers.
 */
package com.talralix.app

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The WebView shell: settings, links, back, restored state and the bridge. */
class WebShellTest : AppHarness() {
    /**
     * A main-frame GET with a user gesture, the shape of a tapped link.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun pressBack() {
        // Down then up, the full key press the activity sees as back.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun thePageRunsWithScriptStorageAndCookies() {
        launch()
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun otherSchemesAndSitesGoToOtherAppsAndHubLinksStay() {
        launch()
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, link("mailto:help@talralix.example")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("mailto:help@talralix.example", started.dataString)
        // The handed-off link starts in a new task.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A hub.example link returns false and stays in the WebView, starting nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, link("https://hub.example/settings")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://elsewhere.example/page")))
        assertEquals("https://elsewhere.example/page", shadowOf(activity).nextStartedActivity.dataString)
        // From here, an intent that no app can resolve fails to start, yet the client still
        // reports the link as handled.
        shadowOf(activity.application).checkActivities(true) // no app for the link
        assertTrue(client.shouldOverrideUrlLoading(web, link("intent-nobody://x")))
    }

    @Test
    fun backGoesBackInThePageThenLeaves() {
        launch()
        shadowOf(web).setCanGoBack(true)
        pressBack()
        // While the page can go back, back calls goBack once and the activity stays open.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        pressBack()
        // With no page history left, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecreatedActivityRestoresThePage() {
        launch()
        shadowOf(web).pushEntryToHistory("https://hub.example/settings")
        val again = controller.recreate().get()
        val restored = again.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The recreated activity's WebView shows the last page of the old one's history.
        assertEquals("https://hub.example/settings", restored.url)
    }

    @Test
    fun theBridgeAnswersForTheApp() {
        launch()
        assertTrue(bridge.isNative())
        assertTrue(bridge.healthAvailable())
        assertEquals("0.5", bridge.appVersion())
    }
}
