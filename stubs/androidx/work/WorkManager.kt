// Stand-in for AndroidX WorkManager (Google's registry only): workers and unique
// periodic work, run at once and then every interval on one background thread.
package androidx.work

import android.content.Context

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

abstract class Worker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract fun doWork(): Result

    class Result private constructor() {
        companion object {
            fun success() = Result()
        }
    }
}

class WorkerParameters

enum class ExistingPeriodicWorkPolicy { KEEP }

class PeriodicWorkRequest(val workerClass: Class<out Worker>, val intervalMs: Long) {
    fun build() = this
}

inline fun <reified W : Worker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    PeriodicWorkRequest(W::class.java, unit.toMillis(interval))

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    private val works = mutableMapOf<String, ScheduledFuture<*>>()

    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (policy == ExistingPeriodicWorkPolicy.KEEP && name in works) return
        val constructor = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
        // The interval is used as given here. AndroidX WorkManager raises any periodic interval
        // below 15 minutes to 15 minutes.
        works[name] = executor.scheduleWithFixedDelay({
            runCatching { constructor.newInstance(context, WorkerParameters()).doWork() }
        }, 0, request.intervalMs, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun cancelUniqueWork(name: String) {
        works.remove(name)?.cancel(false)
    }

    companion object {
        private var instance: WorkManager? = null

        @Synchronized
        fun getInstance(context: Context) = instance ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
