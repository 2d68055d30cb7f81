// Stand-in for the host side of Expo's modules runtime (expo-modules-core), which can't be built
// here: it hands modules their context, and calls their functions by name as JavaScript does.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(var reactContext: Context?) {
  private val modules = mutableMapOf<String, ModuleDefinition>()

  fun registerModule(module: Module) {
    module.appContext = this
    module.definition().let { modules[it.name] = it }
  }

  /**
   * Calls an AsyncFunction with JavaScript's values (numbers as Double, null for undefined) and
   * returns its result (null for Unit), or throws its CodedException.
   */
  fun callAsync(moduleName: String, functionName: String, vararg args: Any?): Any? =
    modules.getValue(moduleName).functions.getValue(functionName)(args.toList()).takeIf { it != Unit }
}
