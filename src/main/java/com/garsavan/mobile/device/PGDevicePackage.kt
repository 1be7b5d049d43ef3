/*
 * Each time modules are requested, this package builds two modules on the same context:
 * PGDeviceModule and then PGAppKeyModule. It returns no view managers, so all it offers is these
 * two native modules.
 */
package com.garsavan.mobile.device

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [PGDeviceModule] and [PGAppKeyModule] with React Native; no view managers. */
class PGDevicePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(PGDeviceModule(reactContext), PGAppKeyModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
