/*
 * Runs ActivityContractsModule beside a second module in a Robolectric host and prints, after each
 * activity change, which activity each module's contracts are registered with. The three steps
 * bring up a first activity, then a second while the first stays, then destroy the second and
 * bring up a third.
 */
package com.valrelin.examples

import android.app.Activity

import com.valrelin.activitycontracts.ActivityContractsModule

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Does the host's part for ActivityContractsModule: `mvn -q test -Dtest=ActivityContractsExample`. */
@RunWith(RobolectricTestRunner::class)
class ActivityContractsExample {
    private class LinkingModule : Module() {
        override fun definition() = ModuleDefinition { Name("Linking") }
    }

    @Test
    fun run() {
        val host = AppContext(RuntimeEnvironment.getApplication(), listOf(ActivityContractsModule(), LinkingModule()))
        val names = mutableMapOf<Activity, String>()
        // setup() takes the activity through create, start and resume. The name is stored
        // afterwards, so show prints first, second or third instead of object ids.
        fun bringUp(name: String) = Robolectric.buildActivity(Activity::class.java).setup().also { names[it.get()] = name }
        fun show(step: String) = println(
            "$step -> " + host.registry.toList().joinToString {
                "${it.definition.name}: ${it.contractsActivity?.let(names::get) ?: "none"}"
            },
        )

        bringUp("first")
        show("first activity up")
        val second = bringUp("second")
        show("second activity up, first kept")
        second.pause().stop().destroy()
        bringUp("third")
        show("second destroyed, third up")
    }
}
