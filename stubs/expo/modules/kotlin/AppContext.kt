// Stand-in for the Expo host (expo-modules-core): only what this module calls.
package expo.modules.kotlin

import android.content.Context

/** What the host hands a module: here only the Android context of the app. */
class AppContext(val reactContext: Context?)
