/*
 * Tests the hourly periodic sync, the worker's results, and the sync and scheduling at launch,
 * using WorkManager's test setup. Some tests drive the scheduled unique work through the
 * TestDriver, while others run a SyncWorker directly. In both cases the posts the hub received are
 * the evidence.
 */
package com.talralix.app

import android.os.Looper
import androidx.health.connect.client.records.StepsRecord
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The hourly background sync, the sync on launch and the refresh on resume. */
class BackgroundSyncTest : AppHarness() {
    /**
     * Grants all permissions and adds 1200 steps from 20% to 30% of the way through today, so the
     * record ends before now.
     */
    private fun todaysSteps() {
        grant(HealthConnectManager(app).permissions)
        insert(StepsRecord(today(0.2), offset, today(0.3), offset, 1200, metadata))
    }

    /**
     * single() fails unless exactly one work item holds that unique name.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("talralix-periodic-sync").get().single()

    /**
     * Runs doWork directly, outside WorkManager's queue, so no constraint or schedule applies.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    @Test
    fun scheduledHourlyOnANetworkAndReported() {
        launch()
        SyncWorker.schedule(activity)
        assertTrue(runBlocking { SyncWorker.isScheduled(activity) })
        assertEquals(Duration.ofHours(1).toMillis(), work().periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work().constraints.requiredNetworkType)
        bridge.refreshHealthStatus()
        assertTrue(await("talralixHealthStatus(").contains("\"autosyncScheduled\":true"))
    }

    @Test
    fun thePeriodicWorkPostsTodaysMetrics() {
        todaysSteps()
        launch()
        SyncWorker.schedule(activity)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The driver waives the network constraint and the hourly wait, so the periodic run starts
        // now.
        driver.setAllConstraintsMet(work().id)
        driver.setPeriodDelayMet(work().id)
        until("posted") { posts().isNotEmpty() }
        assertEquals(1200, JSONObject(posts().single().body.readUtf8()).get("steps"))
        // Periodic work returns to ENQUEUED after a run; an attempt count of zero shows the run
        // ended in success rather than retry.
        until("finished the run") { work().state == WorkInfo.State.ENQUEUED }
        assertEquals(0, work().runAttemptCount)
    }

    @Test
    fun theWorkerSucceedsWithNothingToDoAndRetriesAFailedPost() {
        todaysSteps()
        // No credentials are saved before launch, so there is nothing to post and the worker still
        // succeeds.
        assertEquals(ListenableWorker.Result.success(), runWorker()) // not signed in
        launch()
        answers["/api/v1/sdk/users/u1/sync"] = MockResponse().setResponseCode(503)
        // A 503 from the hub turns into retry, after exactly one post.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(1, posts().size)
    }

    @Test
    fun theWorkerSucceedsWithoutHealthConnect() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        launch()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(posts().isEmpty())
    }

    @Test
    fun launchingSignedInAndPermittedSyncsAndSchedules() {
        todaysSteps()
        launch()
        // Advancing the main looper's clock by five seconds lets delayed launch work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        until("posted") { posts().isNotEmpty() }
        assertEquals(1200, JSONObject(posts().single().body.readUtf8()).get("steps"))
        assertTrue(runBlocking { SyncWorker.isScheduled(activity) })
    }

    @Test
    fun launchingSignedOutPostsNothing() {
        todaysSteps()
        launch(signedIn = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        await("talralixUpdate(")
        // launch cleared received, so nothing may reach the hub after it.
        assertTrue(received.isEmpty())
        assertFalse(runBlocking { SyncWorker.isScheduled(activity) })
    }

    @Test
    fun resumingRefreshesStatusAndUpdate() {
        launch()
        controller.pause().resume()
        await("talralixHealthStatus(")
        await("talralixUpdate(")
    }
}
