// Stand-in for the Expo host (expo-modules-core): only what this module calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/** A native module: the host sets its appContext, then reads its definition. */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}
