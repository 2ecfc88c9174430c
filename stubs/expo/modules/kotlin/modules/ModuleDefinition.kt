// Stand-in for the Expo host (expo-modules-core): only what this module calls, and the host's
// side of it: calling a function by name, creating a view and setting its props by name.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name: String = ""
    private set
  val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private val views = mutableMapOf<KClass<*>, ViewDefinition<*>>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <T : View> View(type: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    views[type] = ViewDefinition<T>().apply(body)
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { _, promise -> body(promise) }
  }

  fun <A, B, C, D> AsyncFunction(name: String, body: (A, B, C, D, Promise) -> Unit) {
    // The casts are unchecked, so a wrong argument type fails only where the body uses it, whereas
    // Expo converts arguments first.
    functions[name] = { a, promise -> body(a[0] as A, a[1] as B, a[2] as C, a[3] as D, promise) }
  }

  fun <A, B, C, D, E, F> AsyncFunction(name: String, body: (A, B, C, D, E, F, Promise) -> Unit) {
    functions[name] = { a, promise ->
      body(a[0] as A, a[1] as B, a[2] as C, a[3] as D, a[4] as E, a[5] as F, promise)
    }
  }

  /** The host calls function [name] with [args]; its answer comes through the returned Promise. */
  fun call(name: String, vararg args: Any?): Promise {
    val promise = Promise()
    val function = functions[name] ?: throw IllegalArgumentException("No function $name in module ${this.name}")
    // Runs the body at once on the caller's thread, whereas Expo runs an AsyncFunction off the
    // JavaScript thread.
    function(args.toList(), promise)
    return promise
  }

  /** The host creates a view of a View definition, as (Context, AppContext) constructors take. */
  fun <T : View> createView(type: KClass<T>, appContext: AppContext): T {
    require(type in views) { "No view ${type.simpleName} in module $name" }
    return type.java.getConstructor(android.content.Context::class.java, AppContext::class.java)
      .newInstance(appContext.reactContext, appContext)
  }

  /** The host sets prop [prop] of [view]; a setter's exception reaches the caller. */
  fun setProp(view: View, prop: String, value: Any?) {
    val definition = views[view::class] as ViewDefinition<View>? ?: throw IllegalArgumentException("No view ${view::class.simpleName}")
    val setter = definition.props[prop] ?: throw IllegalArgumentException("No prop $prop on ${view::class.simpleName}")
    setter(view, value)
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinition<T : View> {
  internal val props = mutableMapOf<String, (T, Any?) -> Unit>()

  fun <V> Prop(name: String, setter: (T, V) -> Unit) {
    props[name] = { view, value -> setter(view, value as V) }
  }
}
