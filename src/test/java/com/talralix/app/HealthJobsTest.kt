/*
 * Tests the bridge's Health Connect jobs end to end. Records go into the stubbed store and a
 * bridge method is called. The test then waits for the script the page gets and inspects what the
 * hub received. Permissions are granted up front with grant, or through the stubbed dialog with
 * answerPermissionRequest. The record helpers place data between 20% and 30% of today unless given
 * other times.
 */
package com.talralix.app

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import com.talralix.stubs.ShadowHealthConnectManager
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Sign-in, Health Connect permissions, sync, backfill, status, diagnostics and settings. */
class HealthJobsTest : AppHarness() {
    private val hc = HealthConnectManager(RuntimeEnvironment.getApplication())

    private fun steps(count: Long, from: java.time.Instant = today(0.2), to: java.time.Instant = today(0.3)) =
        StepsRecord(from, offset, to, offset, count, metadata)

    /**
     * Samples of 60 and 90 bpm give the average 75 and the maximum 90 checked in
     * syncNowPostsTodaysMetrics.
     */
    private fun heartRate() = HeartRateRecord(today(0.2), offset, today(0.3), offset,
        listOf(HeartRateRecord.Sample(today(0.2), 60), HeartRateRecord.Sample(today(0.25), 90)), metadata)

    /**
     * A running session with no route; its length becomes the exercise value, in minutes.
     */
    private fun exercise(from: java.time.Instant, to: java.time.Instant) = ExerciseSessionRecord(
        from, offset, to, offset, metadata, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null)

    @Test
    fun saveSyncStoresTheCredentialsThatSyncUses() {
        launch(signedIn = false)
        bridge.syncNow()
        // Without saved credentials, syncNow reports an error instead of posting.
        await("talralixOnSync('error','Not signed in yet')")
        val base = hub.url("/").toString()
        bridge.saveSync("u1", "tok", base)
        assertEquals(SyncClient.Config("u1", "tok", base), SyncClient.config(activity))
        // A blank token clears the saved config, so config gives null.
        bridge.saveSync("u1", " ", base)
        assertNull(SyncClient.config(activity))
    }

    @Test
    fun permissionsAlreadyGrantedStartASync() {
        grant(hc.permissions)
        insert(steps(1200))
        launch()
        bridge.requestHealthPermissions()
        await("talralixOnSync('permitted'")
        await("talralixOnSync('ok','steps=1200')")
        // No permission dialog is requested when everything is already granted.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun permissionsGrantedInTheDialogSyncAndScheduleTheBackgroundSync() {
        insert(steps(1200))
        launch()
        bridge.requestHealthPermissions()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(hc.permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        // Granting only the read permissions, without the background one, still counts as
        // permitted and schedules the background sync.
        ShadowHealthConnectManager.answerPermissionRequest(activity, hc.readPermissions)
        await("talralixOnSync('permitted'")
        await("talralixOnSync('ok','steps=1200')")
        assertTrue(runBlocking { SyncWorker.isScheduled(activity) })
    }

    @Test
    fun permissionsRefusedInTheDialogAreReportedDenied() {
        launch()
        bridge.requestHealthPermissions()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Refusing everything reports denied and schedules nothing.
        ShadowHealthConnectManager.answerPermissionRequest(activity, emptySet())
        await("talralixOnSync('denied'")
        assertFalse(runBlocking { SyncWorker.isScheduled(activity) })
    }

    @Test
    fun syncNowPostsTodaysMetrics() {
        grant(hc.permissions)
        val from = today(0.2)
        val to = today(0.3)
        insert(steps(1200), heartRate(), exercise(from, to))
        launch()
        bridge.syncNow()
        val reply = await("talralixOnSync('ok'")
        val post = posts().single()
        // The token travels as the key query parameter.
        assertEquals("/api/v1/sdk/users/u1/sync?key=tok", post.path)
        val body = JSONObject(post.body.readUtf8())
        assertEquals(1200, body.get("steps"))
        assertEquals(75, body.get("heartRate"))
        assertEquals(90, body.get("heartRateMax"))
        // Exercise is sent in minutes: if now is noon, 20% to 30% of the day is 1.2 hours, or 72
        // minutes.
        assertEquals(Duration.between(from, to).seconds / 60.0, body.getDouble("exercise"), 0.01)
        // The reply names each metric sent, with steps followed by others.
        assertTrue(reply, "steps=1200, " in reply)
    }

    @Test
    fun syncNowWithNothingToSendOrAFailingHub() {
        grant(hc.permissions)
        launch()
        bridge.syncNow()
        // With no records today nothing is posted, and the reply says so.
        await("talralixOnSync('ok','no data recorded yet today')")
        assertTrue(posts().isEmpty())
        insert(steps(10))
        // The hub's 500 is reported as HTTP 500.
        answers["/api/v1/sdk/users/u1/sync"] = MockResponse().setResponseCode(500)
        bridge.syncNow()
        await("talralixOnSync('error','HTTP 500')")
    }

    @Test
    fun backfillPostsTheDaysWithDataOldestFirst() {
        grant(hc.permissions)
        val threeDaysAgo = LocalDate.now(zone).minusDays(3)
        val noon = threeDaysAgo.atTime(12, 0).atZone(zone).toInstant()
        // 500 steps at noon three days ago, plus today's 1200 steps.
        insert(steps(500, noon, noon.plusSeconds(600)), steps(1200))
        launch()
        bridge.backfill(5)
        await("talralixOnSync('info','Filling in the last 5 days")
        // Only days with data are sent, 2 of the 5, all in one post.
        await("talralixOnSync('ok','filled in 2 day(s) of history')")
        val days = JSONObject(posts().single().body.readUtf8()).getJSONArray("days")
        assertEquals(2, days.length())
        // The oldest day comes first in the days array.
        assertEquals(threeDaysAgo.toString(), days.getJSONObject(0).getString("date"))
        assertEquals(500, days.getJSONObject(0).get("steps"))
        assertEquals(LocalDate.now(zone).toString(), days.getJSONObject(1).getString("date"))
    }

    @Test
    fun refreshHealthStatusTellsTheState() {
        // The read and background permissions are granted, but not the history one.
        grant(hc.readPermissions + hc.backgroundPermission)
        insert(steps(1200))
        launch()
        bridge.refreshHealthStatus()
        val status = JSONObject(await("talralixHealthStatus(").substringAfter("talralixHealthStatus(").removeSuffix(")"))
        // Values are compared as text, so an Int matches a Long and a JSON array matches its
        // string form. metricCount is 1 because only steps exist.
        mapOf("sdkAvailable" to true, "sdkStatus" to HealthConnectClient.SDK_AVAILABLE, "provisioned" to true,
            "readGranted" to 13, "readTotal" to 13, "backgroundGranted" to true, "historyGranted" to false,
            "hasData" to true, "metricCount" to 1, "metrics" to "[\"steps\"]", "autosyncScheduled" to false,
        ).forEach { (key, value) -> assertEquals(key, value.toString(), status.get(key).toString()) }
    }

    @Test
    fun diagnoseDataListsTheMetricsOfTheLastThirtyDays() {
        grant(hc.permissions)
        val tenDaysAgo = LocalDate.now(zone).minusDays(10).atTime(12, 0).atZone(zone).toInstant()
        // Steps from ten days ago fall inside the 30-day window, and one heart-rate record yields
        // both heartRate and heartRateMax.
        insert(steps(500, tenDaysAgo, tenDaysAgo.plusSeconds(600)), heartRate())
        launch()
        bridge.diagnoseData()
        val metrics = await("talralixDiagnostics(").substringAfter("talralixDiagnostics(").removeSuffix(")")
        // Compared as a set, so the order of the listed metrics does not matter.
        assertEquals(setOf("steps", "heartRate", "heartRateMax"), org.json.JSONArray(metrics).let { a -> List(a.length()) { a.getString(it) }.toSet() })
    }

    @Test
    fun withoutHealthConnectTheJobsSaySo() {
        // The Health Connect system service is made unavailable for this run.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        launch()
        assertFalse(bridge.healthAvailable())
        bridge.diagnoseData()
        await("talralixDiagnostics(null)")
        bridge.syncNow()
        // The doubled backslash leaves an escaped quote in the script, as the page's single-quoted
        // string needs.
        await("talralixOnSync('error','Health Connect isn\\'t available on this device')")
    }

    @Test
    fun openHealthConnectStartsItsSettings() {
        launch()
        bridge.openHealthConnect()
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun readTodayLeavesOutUngrantedMetricsAndZeroLengthExercise() {
        // Only steps and exercise may be read, so heart rate is left out; a 500 ms session adds no
        // exercise.
        grant(setOf(hc.readPermissions.first { it.endsWith("READ_STEPS") }, hc.readPermissions.first { it.endsWith("READ_EXERCISE") }))
        val at = today(0.5)
        insert(steps(1200), heartRate(), exercise(at, at.plusMillis(500)))
        launch()
        assertEquals(mapOf("steps" to 1200.0), runBlocking { hc.readToday() })
    }

    @Test
    fun syncClientKeepsWholeNumbersWholeAndRoundsOthers() {
        val cfg = SyncClient.Config("u1", "tok", hub.url("/").toString())
        // linkedMapOf fixes the order of both the reply and the JSON body; the hub's default
        // answer for a sync path is 200.
        val reply = SyncClient.postToday(cfg, linkedMapOf("steps" to 1200.0, "distance" to 2.456, "hrv" to 41.5))
        // In the reply, whole values lose their fraction and others show two decimals: 2.456
        // becomes 2.46 and 41.5 becomes 41.50.
        assertEquals("steps=1200, distance=2.46, hrv=41.50", reply)
        // The JSON keeps 1200 as an integer and writes 41.5 without a trailing zero.
        assertEquals("{\"steps\":1200,\"distance\":2.46,\"hrv\":41.5}", hub.takeRequest().body.readUtf8())
    }

}
