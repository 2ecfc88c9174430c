// Stand-in for the Expo host (expo-modules-core): only what this module calls.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

/** The base of a native view that the host creates for a module's View definition. */
open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context) {
  init {
    // A view group skips its own onDraw otherwise; the module's views draw there.
    setWillNotDraw(false)
  }
}
