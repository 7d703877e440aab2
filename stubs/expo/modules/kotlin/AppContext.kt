// Stand-in for Expo's module host (expo-modules-core, not served as a Maven
// artifact): the app context, which follows the application's activities.
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.os.Bundle

import expo.modules.kotlin.modules.Module

class AppContext(application: Application, modules: List<Module>) {
    var currentActivity: Activity? = null
        private set

    val registry = ModuleRegistry(modules.map { ModuleHolder(it) })

    init {
        modules.forEach { it.appContext = this }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
                registry.toList().forEach { holder ->
                    holder.definition.activityEntersForegroundHandlers.forEach { it() }
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                registry.toList().forEach { holder ->
                    holder.definition.activityDestroysHandlers.forEach { it() }
                }
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    inner class ModuleHolder(val module: Module) {
        val definition = module.definition()

        /** The activity this module's contracts are registered with. */
        var contractsActivity: Activity? = null
            private set

        /**
         * In this stub it only records the current activity and registers nothing, unlike Expo,
         * where this step runs the module's activity-result contract registrations.
         */
        fun registerContracts() {
            contractsActivity = currentActivity
        }
    }
}

class ModuleRegistry(private val holders: List<AppContext.ModuleHolder>) {
    fun toList() = holders
}
