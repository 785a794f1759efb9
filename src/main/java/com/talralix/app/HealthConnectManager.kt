/*
 * Reads Health Connect fitness data for a time window and returns it as a map from metric names to
 * doubles. Every read goes through readRange, which checks granted permissions once, sends one
 * aggregate request for the summed or averaged metrics, then reads the sampled record types
 * directly and reduces them in code. readToday, readDay, readDaily and presentMetrics only build
 * start and end instants in the system default zone before calling it. A metric whose permission
 * is missing or that has no data is left out of the map, not set to zero.
 */
package com.talralix.app

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass

/** Reads fitness metrics from Health Connect. */
class HealthConnectManager(private val context: Context) {

    /**
     * Built on first access, so constructing the manager makes no Health Connect call, and the
     * companion's isAvailable can be checked before anything touches it.
     */
    val client by lazy { HealthConnectClient.getOrCreate(context) }

    /**
     * One read permission for each of the thirteen record types that readRange queries; readRange
     * checks each one separately, so a denied permission only drops that metric's keys.
     */
    val readPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(FloorsClimbedRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(Vo2MaxRecord::class),
        HealthPermission.getReadPermission(RespiratoryRateRecord::class),
        HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        HealthPermission.getReadPermission(SpeedRecord::class),
        HealthPermission.getReadPermission(PowerRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    )

    // Lets Health Connect data be read in the background.
    val backgroundPermission = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    // Grants access to historical data.
    val historyPermission = "android.permission.health.READ_HEALTH_DATA_HISTORY"
    /**
     * hasAllPermissions checks this full set, so it is false while background or history access is
     * missing, even when every read permission is granted.
     */
    val permissions: Set<String> = readPermissions + backgroundPermission + historyPermission

    /**
     * Queried fresh on each call; readRange calls it once per window, so readDaily makes one query
     * per day.
     */
    suspend fun grantedPermissions(): Set<String> = client.permissionController.getGrantedPermissions()

    suspend fun hasAllPermissions(): Boolean = grantedPermissions().containsAll(permissions)

    /** Today's totals so far (midnight → now). */
    suspend fun readToday(): Map<String, Double> {
        val zone = ZoneId.systemDefault()
        // Midnight in the device's zone, not UTC, so the window matches the local calendar day.
        val start = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        val end = Instant.now()
        return readRange(start, end)
    }

    /** One calendar day's totals: midnight → next midnight, capped at now for today. */
    suspend fun readDay(date: LocalDate): Map<String, Double> {
        val zone = ZoneId.systemDefault()
        val start = date.atStartOfDay(zone).toInstant()
        // For today the end is capped at the current instant; for example, readDay(today) at 14:00
        // covers midnight to 14:00.
        val end = minOf(date.plusDays(1).atStartOfDay(zone).toInstant(), Instant.now())
        return readRange(start, end)
    }

    /** Per-calendar-day totals for the last `days` days, oldest first. Days with no data are omitted. */
    suspend fun readDaily(days: Int): List<Pair<LocalDate, Map<String, Double>>> {
        val today = LocalDate.now(ZoneId.systemDefault())
        // Covers days + 1 dates including today; days = 2 gives today−2, today−1, today, oldest
        // first. Each date is read with its own readDay call, one after another.
        return (days downTo 0).mapNotNull { back ->
            val date = today.minusDays(back.toLong())
            val values = readDay(date)
            if (values.isEmpty()) null else date to values
        }
    }

    suspend fun readRange(start: Instant, end: Instant): Map<String, Double> {
        val result = mutableMapOf<String, Double>()
        val range = TimeRangeFilter.between(start, end)
        val granted = grantedPermissions()
        // Tests one record type's read permission against the snapshot taken above.
        fun has(cls: KClass<out Record>) =
            granted.contains(HealthPermission.getReadPermission(cls))

        // Aggregate only the metrics whose read permission is granted, in one request.
        val metrics = buildSet {
            if (has(StepsRecord::class)) add(StepsRecord.COUNT_TOTAL)
            if (has(ActiveCaloriesBurnedRecord::class)) add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
            if (has(DistanceRecord::class)) add(DistanceRecord.DISTANCE_TOTAL)
            if (has(FloorsClimbedRecord::class)) add(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
            if (has(RestingHeartRateRecord::class)) add(RestingHeartRateRecord.BPM_AVG)
            // One heart rate permission enables both the average and the maximum.
            if (has(HeartRateRecord::class)) { add(HeartRateRecord.BPM_AVG); add(HeartRateRecord.BPM_MAX) }
            if (has(SpeedRecord::class)) add(SpeedRecord.SPEED_AVG)
            if (has(PowerRecord::class)) add(PowerRecord.POWER_AVG)
        }
        // The aggregate call is skipped entirely when no aggregatable permission is granted.
        if (metrics.isNotEmpty()) {
            val agg = client.aggregate(AggregateRequest(metrics, range))
            // An aggregate result has no value for a metric with no data, so ?.let leaves the key
            // absent. Distance and speed are converted to miles and miles per hour, and calories
            // to kilocalories.
            agg[StepsRecord.COUNT_TOTAL]?.let { result["steps"] = it.toDouble() }
            agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { result["calories"] = it.inKilocalories }
            agg[DistanceRecord.DISTANCE_TOTAL]?.let { result["distance"] = it.inMiles }
            agg[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL]?.let { result["flights"] = it.toDouble() }
            agg[RestingHeartRateRecord.BPM_AVG]?.let { result["restingHeartRate"] = it.toDouble() }
            agg[HeartRateRecord.BPM_AVG]?.let { result["heartRate"] = it.toDouble() }
            agg[HeartRateRecord.BPM_MAX]?.let { result["heartRateMax"] = it.toDouble() }
            agg[SpeedRecord.SPEED_AVG]?.let { result["runningSpeed"] = it.inMilesPerHour }
            agg[PowerRecord.POWER_AVG]?.let { result["runningPower"] = it.inWatts }
        }

        // Sampled records are read directly.
        if (has(HeartRateVariabilityRmssdRecord::class)) {
            val hrv = client.readRecords(ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, range)).records
            // A plain mean over records, not weighted by time; samples of 40 and 60 ms give 50.
            if (hrv.isNotEmpty()) result["hrv"] = hrv.map { it.heartRateVariabilityMillis }.average()
        }
        if (has(Vo2MaxRecord::class)) {
            val vo2 = client.readRecords(ReadRecordsRequest(Vo2MaxRecord::class, range)).records
            // VO2 max keeps the highest reading in the window rather than an average.
            if (vo2.isNotEmpty()) result["vo2max"] = vo2.maxOf { it.vo2MillilitersPerMinuteKilogram }
        }
        if (has(RespiratoryRateRecord::class)) {
            val rr = client.readRecords(ReadRecordsRequest(RespiratoryRateRecord::class, range)).records
            if (rr.isNotEmpty()) result["respiratoryRate"] = rr.map { it.rate }.average()
        }
        if (has(OxygenSaturationRecord::class)) {
            val spo2 = client.readRecords(ReadRecordsRequest(OxygenSaturationRecord::class, range)).records
            // Averages the percentage values of the saturation records.
            if (spo2.isNotEmpty()) result["bloodOxygen"] = spo2.map { it.percentage.value }.average()
        }
        if (has(ExerciseSessionRecord::class)) {
            val sessions = client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, range)).records
            if (sessions.isNotEmpty()) {
                // Whole seconds are summed and then divided by 60.0; sessions of 30 and 15 minutes
                // give 2700 s, which is 45.0. Overlapping sessions are each counted in full.
                val minutes = sessions.sumOf { Duration.between(it.startTime, it.endTime).seconds } / 60.0
                // Leaves the key out when all sessions have zero length.
                if (minutes > 0) result["exercise"] = minutes
            }
        }
        return result
    }

    /** Which metrics have data over the last `days` days. */
    suspend fun presentMetrics(days: Int): Set<String> {
        val zone = ZoneId.systemDefault()
        val end = Instant.now()
        // The window starts at midnight `days` days back and ends now, so days = 0 covers only
        // today; the keys of that single range are the metrics reported as present.
        val start = LocalDate.now(zone).minusDays(days.toLong()).atStartOfDay(zone).toInstant()
        return readRange(start, end).keys
    }

    companion object {
        /**
         * Returns the library's status code for Health Connect on this device, without needing a
         * manager instance.
         */
        fun sdkStatus(context: Context): Int = HealthConnectClient.getSdkStatus(context)
        /**
         * True only for SDK_AVAILABLE; every other status gives false.
         */
        fun isAvailable(context: Context): Boolean =
            sdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    }
}
