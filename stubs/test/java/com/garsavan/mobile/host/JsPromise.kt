// The JavaScript side's Promise (a host part): records what a module resolved or rejected, for the
// tests and the start example. React Native's own PromiseImpl builds native maps when it rejects.
package com.garsavan.mobile.host

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class JsPromise : Promise {
  private val latch = CountDownLatch(1)

  @Volatile var value: Any? = null
    private set

  @Volatile var code: String? = null
    private set

  @Volatile var message: String? = null
    private set

  val rejected: Boolean get() = code != null

  val settled: Boolean get() = latch.count == 0L

  /** Waits for the module to settle the promise; fails when it never does. */
  fun await(seconds: Long = 20): JsPromise {
    check(latch.await(seconds, TimeUnit.SECONDS)) { "the promise was never settled" }
    return this
  }

  /** The resolved value with maps and arrays as plain Kotlin maps and lists. */
  fun result(): Any? {
    check(!rejected) { "rejected $code: $message" }
    return plain(value)
  }

  @Suppress("UNCHECKED_CAST")
  fun map(): Map<String, Any?> = result() as Map<String, Any?>

  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?) = settle(null, code, message)

  override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)

  /**
   * The throwable is dropped, even when message is null; PromiseImpl then takes its message and
   * also passes its stack.
   */
  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

  override fun reject(throwable: Throwable) = settle(null, "EUNSPECIFIED", throwable.message)

  /**
   * userInfo is dropped in every overload; PromiseImpl hands it to JavaScript with the error.
   */
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)

  override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)

  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)

  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settle(null, code ?: "EUNSPECIFIED", message)

  @Deprecated("React Native's own deprecation")
  override fun reject(message: String) = settle(null, "EUNSPECIFIED", message)

  private fun settle(value: Any?, code: String?, message: String?) {
    // A second settle throws; PromiseImpl ignores every call after the first.
    check(latch.count > 0L) { "the promise was settled twice" }
    this.value = value
    this.message = message
    this.code = code
    latch.countDown()
  }

  companion object {
    fun plain(value: Any?): Any? = when (value) {
      is ReadableMap -> value.toHashMap().mapValues { plain(it.value) }
      is ReadableArray -> value.toArrayList().map { plain(it) }
      is Map<*, *> -> value.mapValues { plain(it.value) }
      is List<*> -> value.map { plain(it) }
      else -> value
    }
  }
}
