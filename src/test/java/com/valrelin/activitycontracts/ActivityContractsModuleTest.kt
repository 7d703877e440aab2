/*
 * Drives activities in a Robolectric application hosting ActivityContractsModule and a plain
 * second module. After each step it compares the activity each holder's contracts are registered
 * with. Both expected entries always match, so a registration covers every module. The first
 * activity leaves both null and the second sets both. Destroying the second, starting a third, or
 * pausing and resuming the third changes nothing.
 */
package com.valrelin.activitycontracts

import android.app.Activity

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityContractsModuleTest {
    private class OtherModule : Module() {
        override fun definition() = ModuleDefinition { Name("Other") }
    }

    @Test
    fun registersContractsOnlyForANewActivityWithoutRecreation() {
        val host = AppContext(RuntimeEnvironment.getApplication(), listOf(ActivityContractsModule(), OtherModule()))
        fun registered() = host.registry.toList().map { it.contractsActivity }

        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf(null, null), registered())

        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf(second.get(), second.get()), registered())

        second.pause().stop().destroy()
        val third = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf(second.get(), second.get()), registered())

        third.pause().resume()
        assertEquals(listOf(second.get(), second.get()), registered())
    }
}
