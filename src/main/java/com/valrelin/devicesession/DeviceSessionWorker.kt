/*
 * A WorkManager job runs every 15 minutes under one unique name. Each run takes the shared session
 * manager. If the next refresh is due within five seconds, it refreshes immediately and
 * invalidates the socket. It then sends a heartbeat unless that refresh was definitively rejected.
 * Every outcome, including an exception, reports success so the schedule keeps running.
 */
package com.valrelin.devicesession

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.valrelin.devicesession.session.RefreshResult

import java.util.concurrent.TimeUnit

/**
 * Periodic maintenance worker: refreshes the device token when it is close to
 * expiry and otherwise emits a heartbeat.
 */
class DeviceSessionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = try {
        val manager = DeviceSession.get(applicationContext)
        // Because of short-circuiting, refreshNow runs only near expiry. Any refresh result other
        // than DefinitiveRejected, or a refresh that is still far off, falls through to the
        // heartbeat.
        if (manager.nextRefreshDelayMs() <= NEAR_EXP_MS &&
            manager.refreshNow(invalidateSocket = true) is RefreshResult.DefinitiveRejected
        ) {
            Result.success()
        } else {
            manager.runHeartbeat()
            Result.success()
        }
    } catch (_: Exception) {
        // Swallow failures; the next periodic run tries again.
        Result.success()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "home-widgets-device-session"
        private const val NEAR_EXP_MS = 5_000L

        fun ensureScheduled(context: Context) {
            val request = PeriodicWorkRequestBuilder<DeviceSessionWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK_NAME)
        }
    }
}
