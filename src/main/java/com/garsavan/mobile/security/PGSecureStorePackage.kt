/*
 * createNativeModules returns a single new PGSecureStoreModule built on the given context on every
 * call. createViewManagers always returns an empty list, so this package adds no views.
 */
package com.garsavan.mobile.security

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [PGSecureStoreModule] with React Native; no view managers. */
class PGSecureStorePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(PGSecureStoreModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
