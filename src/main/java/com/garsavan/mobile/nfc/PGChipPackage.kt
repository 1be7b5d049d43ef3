/*
 * Each call to createNativeModules returns a one-element list with a new PGChipModule on the given
 * context. createViewManagers always returns an empty list.
 */
package com.garsavan.mobile.nfc

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [PGChipModule] with React Native; no view managers. */
class PGChipPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PGChipModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
