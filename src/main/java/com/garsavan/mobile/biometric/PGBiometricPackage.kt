/*
 * Each time React Native asks for modules, this package returns one new PGBiometricModule built on
 * the context passed in, and it returns no view managers. The module's name and methods come from
 * PGBiometricModule itself.
 */
package com.garsavan.mobile.biometric

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [PGBiometricModule] with React Native; no view managers. */
class PGBiometricPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PGBiometricModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
