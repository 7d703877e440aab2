// Stand-in for Expo's module host (expo-modules-core, not served as a Maven
// artifact): the module base class and its definition DSL.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(body)

class ModuleDefinitionBuilder {
    var name = ""
        private set
    val activityDestroysHandlers = mutableListOf<() -> Unit>()
    val activityEntersForegroundHandlers = mutableListOf<() -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun OnActivityDestroys(handler: () -> Unit) {
        activityDestroysHandlers += handler
    }

    fun OnActivityEntersForeground(handler: () -> Unit) {
        activityEntersForegroundHandlers += handler
    }
}
