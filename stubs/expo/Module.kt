// Stand-in for the module API of Expo's modules runtime (expo-modules-core), which can't be built
// here: a module with a Name and AsyncFunctions, called synchronously by its AppContext.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> Any?,
  ) {
    functions[name] = { args -> body(convert(args[0]), convert(args[1]), convert(args[2]), convert(args[3]), convert(args[4]), convert(args[5])) }
  }

  /**
   * JavaScript numbers arrive as Double; a parameter declared Int takes them as Int.
   */
  inline fun <reified T> convert(value: Any?): T =
    (if (value is Double && typeOf<T>().classifier == Int::class) value.toInt() else value) as T
}
