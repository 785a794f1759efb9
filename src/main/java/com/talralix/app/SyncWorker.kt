/*
 * Runs hourly under WorkManager while a network is connected, reading today's Health Connect
 * metrics and posting them with SyncClient.postToday. schedule enqueues work under one unique name
 * with the UPDATE policy, so repeated calls update that single periodic job instead of stacking
 * copies. doWork reports success when credentials are missing or Health Connect is unavailable,
 * and asks for a retry when reading or posting throws.
 */
package com.talralix.app

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Periodic background sync via WorkManager: reads today's Health Connect metrics
 * and posts them. Runs every ~1h with network.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        private const val UNIQUE = "talralix-periodic-sync"

        /** Schedule (or keep) the periodic sync; idempotent via UPDATE policy. */
        fun schedule(ctx: Context) {
            val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        /**
         * This takes only the first emission of the work-info flow. It is true when any entry is
         * enqueued, running or blocked, so a cancelled job counts as unscheduled. Any exception
         * yields false.
         */
        suspend fun isScheduled(ctx: Context): Boolean = try {
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWorkFlow(UNIQUE).first()
                .any { !it.state.isFinished }
        } catch (e: Exception) { false }
    }

    override suspend fun doWork(): Result {
        // Success rather than retry avoids backoff loops while unconfigured; the next hourly run
        // checks again.
        val cfg = SyncClient.config(applicationContext) ?: return Result.success() // not configured yet — no-op
        if (!HealthConnectManager.isAvailable(applicationContext)) return Result.success()
        return try {
            val hc = HealthConnectManager(applicationContext)
            val values = hc.readToday()
            // An empty map skips the POST but is still logged and reported as success.
            if (values.isNotEmpty()) SyncClient.postToday(cfg, values)
            Log.i("TalralixHC", "bg sync: ${values.size} metrics")
            Result.success()
        } catch (e: Exception) {
            Log.e("TalralixHC", "bg sync failed: ${e.message}")
            Result.retry() // WorkManager backs off and retries
        }
    }
}
