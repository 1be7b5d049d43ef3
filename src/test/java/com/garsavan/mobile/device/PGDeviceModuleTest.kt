/*
 * These tests check getDrmSignal against ShadowMediaDrm, which is reset before each test. The hash
 * is the SHA-256 of the bytes of "garsavan-device-v1:" followed by the device id, written as
 * lowercase hex. The level is trimmed and upper-cased, with unrecognised values reported as
 * "unknown". Each failure path still resolves, giving a null hash and an error code.
 */
package com.garsavan.mobile.device

import com.facebook.react.bridge.BridgeReactContext
import com.garsavan.mobile.host.JsPromise
import com.garsavan.mobile.host.ShadowMediaDrm
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PGDeviceModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = PGDeviceModule(BridgeReactContext(app))

  @Before
  fun defaultDevice() = ShadowMediaDrm.reset()

  private fun signal() = JsPromise().also { module.getDrmSignal(it) }.await().map()

  @Test
  fun signalHashesThePrefixAndDeviceIdAndReleasesTheDrm() {
    // " l1 " comes back as "L1", so surrounding spaces are trimmed and the case is raised.
    ShadowMediaDrm.setSecurityLevel(" l1 ")
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("garsavan-device-v1:".toByteArray() + ShadowMediaDrm.getDeviceId())
    assertEquals(mapOf("hash" to digest.joinToString("") { "%02x".format(it) }, "level" to "L1"), signal())
    // One call releases the MediaDrm exactly once.
    assertEquals(1, ShadowMediaDrm.getReleased())
  }

  @Test
  fun noWidevineNoDeviceIdAndAnUnknownLevel() {
    ShadowMediaDrm.setWidevine(false)
    assertEquals(mapOf("hash" to null, "level" to "unknown", "error" to "no_widevine"), signal())
    ShadowMediaDrm.setWidevine(true)
    ShadowMediaDrm.setDeviceId(ByteArray(0))
    // An empty device id yields no_device_id, but the level is still read: L3, the default after
    // reset.
    assertEquals(mapOf("hash" to null, "level" to "L3", "error" to "no_device_id"), signal())
    ShadowMediaDrm.setDeviceId(byteArrayOf(1, 2, 3))
    ShadowMediaDrm.setSecurityLevel("Unknown")
    assertEquals("unknown", signal()["level"])
  }

  @Test
  fun constants() {
    // The constants hold the distribution, an empty orgSlug and the app's package name.
    assertEquals(mapOf("distribution" to "direct", "orgSlug" to "", "packageName" to app.packageName), module.constants)
  }
}
