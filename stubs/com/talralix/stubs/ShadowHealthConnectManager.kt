/*
 * Stand-in for the device's Health Connect service, not the app's code. Robolectric has no
 * "healthconnect" system service; DeviceApplication publishes one and robolectric.properties puts
 * this shadow of the platform's HealthConnectManager behind it. It keeps the records written
 * through HealthConnectClient.insertRecords and answers the library's record reads and aggregates
 * from them, and it plays the system's Health Connect permission dialog.
 */
package com.talralix.stubs

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.FloorsClimbedRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.PowerRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.SpeedRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Power
import android.health.connect.datatypes.units.Velocity
import android.os.OutcomeReceiver
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlin.math.roundToLong
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {

    @Implementation
    fun insertRecords(
        records: List<Record>, executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        // Records are kept exactly as passed, with no write-permission check and no IDs assigned;
        // Health Connect does both.
        stored += records
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>, executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Read permissions are not checked here, only filter-based requests work, and page size
        // and sort order are ignored.
        val found = inRange((request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter)
            .filterIsInstance(request.recordType)
        executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
    }

    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>, executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        // Aggregates are likewise served without any check of read permissions, which Health
        // Connect enforces.
        val records = inRange(request.timeRangeFilter)
        val origins = records.map { it.metadata.dataOrigin.packageName }.distinct()
        val results = request.aggregationTypes.mapNotNull { type ->
            aggregateOf(type, records)?.let { type.aggregationTypeIdentifier to AggregateResult(it).setDataOrigins(origins) }
        }.toMap<Int, AggregateResult<*>>()
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    /** The records that lie wholly inside the filter's range. */
    private fun inRange(filter: TimeRangeFilter?): List<Record> {
        val f = filter as TimeInstantRangeFilter
        return stored.filter {
            when (it) {
                is InstantRecord -> !it.time.isBefore(f.startTime) && it.time.isBefore(f.endTime)
                is IntervalRecord -> !it.startTime.isBefore(f.startTime) && !it.endTime.isAfter(f.endTime)
                else -> false
            }
        }
    }

    private fun aggregateOf(type: AggregationType<*>, records: List<Record>): Any? {
        fun <R : Record> of(c: Class<R>, f: (List<R>) -> Any) = records.filterIsInstance(c).takeIf { it.isNotEmpty() }?.let(f)
        fun heartRates(rs: List<HeartRateRecord>) = rs.flatMap { it.samples }.map { it.beatsPerMinute }
        return when (type) {
            StepsRecord.STEPS_COUNT_TOTAL -> of(StepsRecord::class.java) { rs -> rs.sumOf { it.count } }
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL ->
                of(ActiveCaloriesBurnedRecord::class.java) { rs -> Energy.fromCalories(rs.sumOf { it.energy.inCalories }) }
            DistanceRecord.DISTANCE_TOTAL -> of(DistanceRecord::class.java) { rs -> Length.fromMeters(rs.sumOf { it.distance.inMeters }) }
            FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL -> of(FloorsClimbedRecord::class.java) { rs -> rs.sumOf { it.floors } }
            RestingHeartRateRecord.BPM_AVG ->
                of(RestingHeartRateRecord::class.java) { rs -> rs.map { it.beatsPerMinute }.average().roundToLong() }
            HeartRateRecord.BPM_AVG -> of(HeartRateRecord::class.java) { rs -> heartRates(rs).average().roundToLong() }
            HeartRateRecord.BPM_MAX -> of(HeartRateRecord::class.java) { rs -> heartRates(rs).max() }
            SpeedRecord.SPEED_AVG -> of(SpeedRecord::class.java) { rs ->
                Velocity.fromMetersPerSecond(rs.flatMap { it.samples }.map { it.speed.inMetersPerSecond }.average()) }
            PowerRecord.POWER_AVG -> of(PowerRecord::class.java) { rs -> Power.fromWatts(rs.flatMap { it.samples }.map { it.power.inWatts }.average()) }
            else -> null
        }
    }

    companion object {
        private val stored = CopyOnWriteArrayList<Record>()

        /** A device that starts anew holds no records; DeviceApplication calls it. */
        fun reset() = stored.clear()

        /** Grants these of the app's requested permissions, as the user does in Health Connect. */
        fun grant(context: Context, permissions: Set<String>) {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            val requested = info.requestedPermissions!!
            val flags = info.requestedPermissionsFlags ?: IntArray(requested.size)
            info.requestedPermissionsFlags = IntArray(flags.size) { i ->
                if (requested[i] in permissions) PackageInfo.REQUESTED_PERMISSION_GRANTED else flags[i]
            }
        }

        /** The permission dialog: answers the activity's pending request, granting [permissions] of it. */
        fun answerPermissionRequest(activity: Activity, permissions: Set<String>) {
            grant(activity, permissions)
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { i ->
                    if (request.requestedPermissions[i] in permissions) PackageManager.PERMISSION_GRANTED
                    else PackageManager.PERMISSION_DENIED
                })
        }
    }
}
