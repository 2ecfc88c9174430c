// Stand-in for the Expo host (expo-modules-core): only what this module calls.
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture

/** Carries a function's answer back to the host: resolved with a value or rejected with a code. */
class Promise {
  private val outcome = CompletableFuture<Any?>()

  val isSettled: Boolean get() = outcome.isDone

  fun resolve(value: Any?) {
    outcome.complete(value)
  }

  /**
   * Merges code and message into one exception; Expo keeps them apart.
   */
  fun reject(code: String, message: String?, cause: Throwable?) {
    outcome.completeExceptionally(Exception("$code: $message", cause))
  }

  /** The resolved value; a rejection is thrown. Call once isSettled is true. */
  fun value(): Any? = outcome.join()
}
