/*
 * Stand-in for the device around the app under Robolectric, not the app's code. robolectric.properties
 * makes it the application of every run, the start and the tests alike. It publishes Health Connect's
 * system service (answered by ShadowHealthConnectManager) and starts WorkManager, which the app's
 * manifest starts through androidx.startup on a device and Robolectric does not.
 */
package com.talralix.stubs

import android.app.Application
import android.content.Context
import android.health.connect.aidl.IHealthConnectService
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.shadows.ShadowServiceManager

class DeviceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ShadowHealthConnectManager.reset()
        ShadowServiceManager.addBinderService(
            Context.HEALTHCONNECT_SERVICE, IHealthConnectService::class.java, IHealthConnectService.Default())
        // SynchronousExecutor runs each worker on the calling thread, where WorkManager by default
        // uses a background thread pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
