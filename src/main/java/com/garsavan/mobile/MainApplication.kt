package com.garsavan.mobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.garsavan.mobile.biometric.PGBiometricPackage
import com.garsavan.mobile.device.PGDevicePackage
import com.garsavan.mobile.net.PGOkHttpFactory
import com.garsavan.mobile.nfc.PGChipPackage
import com.garsavan.mobile.security.PGSecureStorePackage
import com.garsavan.mobile.vision.PGVisionPackage

/**
 * Application entry point: registers the app's native packages on top of the
 * autolinked ones and wires up the native hooks React Native needs at startup.
 */
class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily on first access; the app's own packages are appended to the autolinked list, so
   * each must register a module name distinct from the autolinked ones.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(PGChipPackage())
          add(PGBiometricPackage())
          add(PGVisionPackage())
          add(PGDevicePackage())
          add(PGSecureStorePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // React Native networking uses the app's own OkHttp client factory.
    OkHttpClientProvider.setOkHttpClientFactory(PGOkHttpFactory(applicationContext))
    createAlertChannel()
    // Runs last so the OkHttp factory and the notification channel are already in place when React
    // Native starts creating its modules.
    loadReactNative(this)
  }

  /**
   * Creates the default "garsavan_default" notification channel (high importance)
   * so it exists before any notification arrives.
   */
  private fun createAlertChannel() {
    // Notification channels exist only from API 26; older versions need no channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        val channel =
          NotificationChannel(
            "garsavan_default",
            getString(R.string.pg_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
          ).apply {
            description = getString(R.string.pg_channel_description)
          }
        // Safe to repeat on every start: re-creating an existing id refreshes name and description
        // from the current locale, but the importance set at first creation is kept.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
      } catch (_: Exception) {
        // never let channel setup block boot
      }
    }
  }
}
