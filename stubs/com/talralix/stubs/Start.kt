/*
 * The app's start under Robolectric, its host here (the host's part, not the app's code):
 * `mvn -q test -Dtest=Start` launches MainActivity from the manifest through its lifecycle, lets
 * the deferred start in onCreate run, and prints what the page was given.
 */
package com.talralix.stubs

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.talralix.app.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(5))
        // Let the work that the start sent to background threads answer on the main thread.
        repeat(30) { Thread.sleep(100); looper.idle() }
        val web = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        println("loaded: ${web.lastLoadedUrl}")
        println("bridge: ${ReflectionHelpers.getField<Map<String, Any>>(web, "javascriptInterfaces").keys}")
        println("last JavaScript: ${web.lastEvaluatedJavascript}")
    }
}
