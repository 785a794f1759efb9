/*
 * Base class for the Robolectric tests that drive MainActivity through its WebView bridge against
 * a MockWebServer hub and a stubbed Health Connect store. Before each test the hub starts, and its
 * dispatcher logs every request in received and answers by path from answers. It shuts down after
 * the test. launch builds the activity, takes out its WebView and TalralixNative bridge, and can
 * save hub credentials. It then runs the lifecycle and waits for the resume-time scripts before
 * clearing both logs. Tests then call the bridge and poll with until or await, which pump the main
 * looper, for the scripts the page gets.
 */
package com.talralix.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Metadata
import com.talralix.stubs.ShadowHealthConnectManager
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the page is given; ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Copy-on-write, so until and await can iterate it while scripts are still being appended,
     * without a ConcurrentModificationException.
     */
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Passing on keeps ShadowWebView's own handling of the script and its callback.
        super.evaluateJavascript(script, callback)
    }
}

/** The app as a user starts it, a local hub it talks to and Health Connect data to read. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppHarness {
    val app get() = RuntimeEnvironment.getApplication()
    val hub = MockWebServer()
    /** What the hub answers, by path; sync posts get 200 and anything else 404 unless set. */
    val answers = mutableMapOf<String, MockResponse>()
    /**
     * Filled on MockWebServer's serving threads and read on the test thread, hence the concurrent
     * list.
     */
    val received = CopyOnWriteArrayList<RecordedRequest>()
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var bridge: NativeBridge
    lateinit var web: WebView
    val page get() = Shadow.extract<RecordingWebView>(web)

    @Before
    fun startHub() {
        hub.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                // The query is dropped, so a request to /api/v1/sdk/users/u1/sync?key=tok is
                // looked up as /api/v1/sdk/users/u1/sync.
                val path = request.path!!.substringBefore('?')
                return answers[path] ?: MockResponse().setResponseCode(if (path.endsWith("/sync")) 200 else 404)
            }
        }
        hub.start()
    }

    @After
    fun stopHub() = hub.shutdown()

    /** Launches MainActivity; signed in, the hub's credentials are saved first, as an earlier run of the page did. */
    fun launch(signedIn: Boolean = true) {
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = controller.get()
        // Expects the WebView to be the first child of the content view; otherwise the cast
        // throws.
        web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(web).getJavascriptInterface("TalralixNative") as NativeBridge
        // Saved before start and resume, so the work done at launch already sees the credentials.
        if (signedIn) bridge.saveSync("u1", "tok", hub.url("/").toString())
        controller.start().postCreate(null).resume().visible()
        // onResume's status and update check, then a clean slate.
        await("talralixHealthStatus(")
        await("talralixUpdate(")
        // From here, awaits and posts only see what the test itself causes.
        page.scripts.clear()
        received.clear()
    }

    /** Runs the main looper until [done], as the app's background work answers on it. */
    fun until(what: String, done: () -> Boolean) {
        // 200 rounds of 25 ms give the background work roughly five seconds.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("never $what; the page got ${page.scripts}")
    }

    /** Waits for the page to get a script containing [part], and gives it. */
    fun await(part: String): String {
        until("got $part") { page.scripts.any { part in it } }
        // When several scripts match, the earliest one is returned.
        return page.scripts.first { part in it }
    }

    fun posts() = received.filter { it.method == "POST" }

    fun grant(permissions: Set<String>) = ShadowHealthConnectManager.grant(app, permissions)

    fun insert(vararg records: Record) = runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(records.toList()) }

    val zone: ZoneId = ZoneId.systemDefault()
    /**
     * The offset for the current instant, used for every record placed today.
     */
    val offset get() = zone.rules.getOffset(Instant.now())
    val metadata get() = Metadata.manualEntry()

    /** A moment today before now: [part] of the way from midnight. */
    fun today(part: Double): Instant {
        val midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        // For example, at 10:00 today(0.2) is midnight plus 20% of ten hours, which is 02:00.
        return midnight + Duration.ofMillis((Duration.between(midnight, Instant.now()).toMillis() * part).toLong())
    }
}
