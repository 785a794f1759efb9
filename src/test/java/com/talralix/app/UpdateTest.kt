/*
 * Tests checking for, offering and installing a newer APK from the local hub. pendingUpdate serves
 * a descriptor with a higher version code, waits for the offer, then clears the scripts. Each test
 * can then await only the install step it triggers. UpdateManager.check is also called directly to
 * show which descriptors it accepts.
 */
package com.talralix.app

import android.content.Intent
import android.provider.Settings
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The update check and the install of a newer build. */
class UpdateTest : AppHarness() {
    private fun latest(json: String) {
        answers["/api/android/latest"] = MockResponse().setBody(json)
    }

    /** An update is offered, and the device may or may not let the app install packages. */
    private fun pendingUpdate(mayInstall: Boolean = true) {
        // Version code 6 counts as newer than the installed app, while 5 in the next test does
        // not.
        latest("""{"versionCode":6,"versionName":"0.6","url":"/apk/talralix-6.apk","notes":"Faster sync"}""")
        launch()
        bridge.checkForUpdate()
        await("talralixUpdate(true, '0.6', 'Faster sync')")
        page.scripts.clear()
        // Sets what the device reports when the app asks whether it may install packages.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(mayInstall)
    }

    @Test
    fun checkForUpdateOffersOnlyANewerBuild() {
        pendingUpdate()
        latest("""{"versionCode":5,"versionName":"0.5","url":"/apk/talralix-5.apk","notes":""}""")
        bridge.checkForUpdate()
        await("talralixUpdate(false, '0.5', '')")
        // After a not-newer answer nothing is pending, so installUpdate checks again.
        bridge.installUpdate() // nothing pending: it checks again
        await("talralixUpdate(false")
    }

    @Test
    fun installUpdateAsksForTheRightToInstallFirst() {
        pendingUpdate(mayInstall = false)
        bridge.installUpdate()
        await("talralixUpdateStatus('Allow installing apps from Talralix, then tap Update again')")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings page opens for this app's own package.
        assertEquals("package:com.talralix.app", settings.dataString)
    }

    @Test
    fun installUpdateDownloadsTheApkAndHandsItToTheInstaller() {
        pendingUpdate()
        answers["/apk/talralix-6.apk"] = MockResponse().setBody("APK bytes")
        bridge.installUpdate()
        await("talralixUpdateStatus('Follow the prompt to finish updating.')")
        // The download is saved in the cache under updates and shared through the
        // com.talralix.app.updates content authority with a read grant.
        assertEquals("APK bytes", File(activity.cacheDir, "updates/talralix-update.apk").readText())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.talralix.app.updates/updates/talralix-update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aFailedDownloadIsReported() {
        pendingUpdate()
        // No answer is set for the APK path, so the hub's default 404 is reported.
        bridge.installUpdate()
        await("talralixUpdateStatus('Update failed: HTTP 404')")
    }

    @Test
    fun checkTakesOnlyAUsableDescription() {
        // The trailing slash is removed, so a relative url joins with exactly one slash.
        val base = hub.url("/").toString().trimEnd('/')
        answers["/api/android/latest"] = MockResponse().setResponseCode(500)
        assertNull(UpdateManager.check(base))
        // An empty body, a version code of 0 and a missing url all give null.
        for (json in listOf("", """{"versionCode":0,"url":"/a.apk"}""", """{"versionCode":6,"versionName":"0.6"}""")) {
            latest(json)
            assertNull(json, UpdateManager.check(base))
        }
        latest("""{"versionCode":6,"versionName":"0.6","url":"/a.apk"}""")
        // A relative url is joined to base, and missing notes become an empty string.
        assertEquals(UpdateManager.Latest(6, "0.6", "$base/a.apk", ""), UpdateManager.check(base))
        latest("""{"versionCode":7,"url":"https://cdn.example/b.apk","notes":"n"}""")
        // An absolute url is kept as it is, and a missing versionName becomes empty.
        assertEquals(UpdateManager.Latest(7, "", "https://cdn.example/b.apk", "n"), UpdateManager.check(base))
    }
}
