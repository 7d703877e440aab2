package com.valrelin.activitycontracts

import android.app.Activity

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference

/**
 * Re-registers every module's activity contracts when a new activity enters
 * the foreground without a preceding destroy (recreation) cycle.
 */
class ActivityContractsModule : Module() {
  private var lastForegroundActivity: WeakReference<Activity> = WeakReference(null)
  private var sawFirstForeground = false
  private var sdkWillReregister = false

  override fun definition() = ModuleDefinition {
    Name("ActivityContracts")

    OnActivityDestroys {
      sdkWillReregister = true
    }

    OnActivityEntersForeground {
      val activity = appContext.currentActivity ?: return@OnActivityEntersForeground
      val previous = lastForegroundActivity.get()
      lastForegroundActivity = WeakReference(activity)
      val first = !sawFirstForeground
      sawFirstForeground = true
      val reregister = sdkWillReregister
      sdkWillReregister = false

      if (!first && !reregister && previous !== activity) {
        // New foreground activity without a recreation cycle -> register
        // contracts as recreation would have done.
        appContext.registry.toList().forEach { it.registerContracts() }
      }
    }
  }
}
