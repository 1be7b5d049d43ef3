/*
 * On each request this package makes one new PGVisionModule on the given context. It supplies no
 * view managers, so only the module is registered.
 */
package com.garsavan.mobile.vision

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [PGVisionModule] with React Native; no view managers. */
class PGVisionPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PGVisionModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
