/*
 * These tests check the state that MainApplication sets up when Robolectric creates it before each
 * test. They look at the alert notification channel, the OkHttp factory that React Native
 * networking uses, the host's package list, and the delegate MainActivity supplies. Every test
 * reads the same application object, so the tests depend on startup and not on one another.
 */
package com.garsavan.mobile

import android.app.NotificationManager
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.network.OkHttpClientProvider
import com.garsavan.mobile.biometric.PGBiometricPackage
import com.garsavan.mobile.device.PGDevicePackage
import com.garsavan.mobile.host.StandInReactHost
import com.garsavan.mobile.net.Ipv4FirstDns
import com.garsavan.mobile.nfc.PGChipPackage
import com.garsavan.mobile.security.PGSecureStorePackage
import com.garsavan.mobile.vision.PGVisionPackage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  /**
   * The cast throws unless Robolectric's application is MainApplication, which is the class the
   * manifest names.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startCreatesTheAlertChannel() {
    // getNotificationChannel returns null for an unknown id, so a missing channel fails here with
    // a NullPointerException at channel.name rather than with an assertion.
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("garsavan_default")
    assertEquals("Alerts", channel.name)
    assertEquals(app.getString(R.string.pg_channel_description), channel.description)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
  }

  @Test
  fun startPointsReactNativeNetworkingAtTheAppsFactory() {
    // createClient asks the factory set at start for a new client, as React Native's networking does.
    val client = OkHttpClientProvider.createClient()
    assertTrue(client.dns is Ipv4FirstDns)
    // The cache must sit in the http-cache folder under cacheDir. The !! makes a client with no
    // cache fail outright.
    assertEquals(File(app.cacheDir, "http-cache"), client.cache!!.directory)
  }

  @Test
  fun hostHoldsTheFivePackagesWithDistinctModuleNames() {
    val packages = (app.reactHost as StandInReactHost).packages
    // takeLast allows other packages, such as React Native's own, ahead of the app's five
    // packages, which must come last and in this order.
    assertEquals(
      listOf(PGChipPackage::class, PGBiometricPackage::class, PGVisionPackage::class, PGDevicePackage::class, PGSecureStorePackage::class),
      packages.takeLast(5).map { it::class },
    )
    val context = BridgeReactContext(app)
    // A BaseReactPackage reports its module names through its info provider without building
    // modules. Other packages have to build their modules on a BridgeReactContext so the names can
    // be read.
    val names = packages.flatMap { p ->
      if (p is BaseReactPackage) p.getReactModuleInfoProvider().getReactModuleInfos().keys
      else p.createNativeModules(context).map { it.name }
    }
    // The list and the set are the same size only if no module name appears twice across all
    // packages.
    assertEquals(names.size, names.toSet().size)
    assertTrue(names.containsAll(listOf("PGChipModule", "PGDeviceModule", "PGAppKeyModule", "PGSecureStoreModule")))
  }

  @Test
  fun mainActivityShowsTheJavaScriptComponent() {
    // AppCompat's own resources are not linked here, so the activity is not started: its delegate is
    // made without the AppCompat constructor, as ReactActivity would make it.
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val activity = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, MainActivity::class.java) as MainActivity
    // getDeclaredMethod looks only at MainActivity's own methods, so this fails if MainActivity
    // does not override createReactActivityDelegate.
    val delegate = MainActivity::class.java.getDeclaredMethod("createReactActivityDelegate").invoke(activity) as ReactActivityDelegate
    assertTrue(delegate is DefaultReactActivityDelegate)
    assertEquals("GarsaVanMobile", delegate.mainComponentName)
  }
}
