// Stand-in for expo-modules-core (not buildable here): the module base class and its definition,
// only the members that DiggerMotorModule calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

/** What a module defines; a function gets its arguments and the promise that it settles. */
class ModuleDefinitionData {
    var name = ""
    var events = listOf<String>()
    var onDestroy: () -> Unit = {}
    val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) { this.name = name }

    fun Events(vararg names: String) { events = names.toList() }

    fun OnDestroy(body: () -> Unit) { onDestroy = body }

    fun AsyncFunction(name: String, body: () -> Any?) {
        // Runs the body at once on the caller's thread and converts no argument types, whereas
        // Expo runs async functions off the JavaScript thread.
        functions[name] = { _, promise -> promise.resolve(body()) }
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args, promise -> promise.resolve(body(args[0] as P0)) }
    }

    /** A function whose last parameter is the promise settles it itself. */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, promise) }
    }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
