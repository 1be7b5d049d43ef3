// The JavaScript side (a host part), the start command. It boots the app as Android does (Robolectric
// creates MainApplication from the manifest and calls onCreate), creates the modules of reactHost's
// packages on a BridgeReactContext of the app as React Native does, sets a FragmentActivity as the
// current activity, calls @ReactMethods by name with JSON arguments and a Promise, one after another
// (separated by ";"), and prints what each promise resolved, as JSON, or "reject CODE: message".
//
//   mvn -q test -Dtest=JsCall -Dcall='PGChipModule.sha1([97,98,99])'
package com.garsavan.mobile.host

import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.garsavan.mobile.MainApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JsCall {
  @Test
  fun call() {
    val calls = System.getProperty("call")?.split(Regex(""";\s*(?=\w+\.\w+\()"""))
      ?: error("say what to call: -Dcall='PGChipModule.sha1([97,98,99])'")
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = BridgeReactContext(app)
    context.onHostResume(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
    // Modules of BaseReactPackage packages are not created, so their methods cannot be called
    // here, while React Native serves them too.
    val modules = (app.reactHost as StandInReactHost).packages
      .filterNot { it is BaseReactPackage }
      .flatMap { it.createNativeModules(context) }
    for (call in calls) println(run(modules, call))
  }

  private fun run(modules: List<NativeModule>, call: String): String {
    val (moduleName, methodName, json) = Regex("""\s*(\w+)\.(\w+)\((.*)\)\s*""", RegexOption.DOT_MATCHES_ALL)
      .matchEntire(call)?.destructured ?: error("not Module.method(args): $call")
    val module = modules.find { it.name == moduleName } ?: error("no module $moduleName")
    val method = module.javaClass.methods
      .find { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: error("no @ReactMethod $moduleName.$methodName")
    val args = JSONArray("[$json]")
    val types = method.parameterTypes.dropLast(1)
    check(args.length() == types.size) { "$methodName takes ${types.size} arguments" }
    val promise = JsPromise()
    // The method runs on the test thread, where React Native would call it on its native modules
    // thread.
    method.invoke(module, *types.mapIndexed { i, type -> convert(args.get(i), type) }.toTypedArray(), promise)

    // A biometric prompt waits for a finger: -Dfinger=match (the default), wrong or cancel.
    var finger: String? = System.getProperty("finger") ?: "match"
    val deadline = System.currentTimeMillis() + 30_000
    while (!promise.settled && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      if (finger != null && ShadowBiometricPrompt.getCurrentPrompt() != null) {
        when (finger) {
          "wrong" -> ShadowBiometricPrompt.failCurrentSessionOnce()
          "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
          else -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }
        finger = null
      }
      Thread.sleep(10)
    }
    promise.await(0)
    return if (promise.rejected) "reject ${promise.code}: ${promise.message}" else json(JsPromise.plain(promise.value))
  }

  private fun convert(arg: Any, type: Class<*>): Any? = when {
    arg == JSONObject.NULL -> null
    type == ReadableArray::class.java -> JavaOnlyArray.from(plain(arg) as List<*>)
    type == ReadableMap::class.java -> JavaOnlyMap.from(@Suppress("UNCHECKED_CAST") (plain(arg) as Map<String, Any?>))
    type == Int::class.javaPrimitiveType -> (arg as Number).toInt()
    type == Double::class.javaPrimitiveType -> (arg as Number).toDouble()
    else -> arg
  }

  /** JSON values as the bridge hands them on: numbers as doubles, arrays as lists, objects as maps. */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }

  private fun json(value: Any?): String = JSONArray(listOf(value)).toString().removePrefix("[").removeSuffix("]")
}
