/*
 * Checks that a fully set up MainActivity loads MainActivity.HUB_URL and exposes a NativeBridge as
 * TalralixNative. It runs without AppHarness, so no hub is started and no scripts are recorded.
 */
package com.talralix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView

/** The app starts: the hub page loads with the native bridge. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loadsTheHubAndExposesTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(MainActivity.HUB_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("TalralixNative") is NativeBridge)
    }
}
