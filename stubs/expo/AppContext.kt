// Stand-in for expo-modules-core (not buildable here): the app context, the promise, and the host's part
// that Expo plays: call a module function by name, await its promise, pass events on.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class AppContext(
    val reactContext: Context?,
    val currentActivity: Activity?,
    val onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
)

interface Promise {
    fun resolve(value: Any?)

    fun reject(exception: CodedException)
}

/** Expo's host for one module: runs its functions by name and ends it. */
class ModuleHost(module: Module, appContext: AppContext) {
    val definition = module.also { it.appContext = appContext }.definition()

    /** Returns what the function's promise resolves; a rejection, or an error it throws, is thrown. */
    fun call(name: String, vararg args: Any?): Any? {
        val result = CompletableFuture<Any?>()
        val promise = object : Promise {
            override fun resolve(value: Any?) { result.complete(value) }

            override fun reject(exception: CodedException) { result.completeExceptionally(exception) }
        }
        try {
            definition.functions.getValue(name)(args.toList(), promise)
            // Waits at most 120 seconds, and a timeout comes out as a CodedException, whereas Expo
            // hands JavaScript a promise with no such limit.
            return result.get(120, TimeUnit.SECONDS)
        } catch (error: ExecutionException) {
            throw error.cause!!
        } catch (error: Exception) {
            throw error as? CodedException ?: CodedException(error.message, error)
        }
    }

    fun destroy() = definition.onDestroy()
}
