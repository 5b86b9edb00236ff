// Stand-in for expo-modules-core (not buildable here): the module base class and its definition builder,
// only the members that DiggerMotorModule calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, (List<Any?>, Promise) -> Unit>,
    val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
    var name = ""
    var events = listOf<String>()
    var onDestroy: () -> Unit = {}
    val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) { this.name = name }

    fun Events(vararg names: String) { events = names.toList() }

    fun OnDestroy(body: () -> Unit) { onDestroy = body }

    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = { _, promise -> settle(promise) { body() } }
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args, promise -> settle(promise) { body(args[0] as P0) } }
    }

    /** A function whose last parameter is the promise settles it itself. */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
        functions[name] = { args, promise ->
            try {
                body(args[0] as P0, promise)
            } catch (error: Throwable) {
                promise.reject(error as? CodedException ?: CodedException(error.message, error))
            }
        }
    }

    fun settle(promise: Promise, body: () -> Any?) {
        val value = try {
            body()
        } catch (error: Throwable) {
            return promise.reject(error as? CodedException ?: CodedException(error.message, error))
        }
        promise.resolve(value)
    }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, events, functions, onDestroy) }
