/*
 * These tests check PGSecureStoreModule by also reading its SharedPreferences file,
 * garsavan_secure_store, directly. That shows what actually lands on disk and how the module
 * reacts when the file is changed from outside.
 */
package com.garsavan.mobile.security

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.garsavan.mobile.host.AndroidKeyStoreStandIn
import com.garsavan.mobile.host.JsPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PGSecureStoreModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = PGSecureStoreModule(BridgeReactContext(app))
  private val prefs = app.getSharedPreferences("garsavan_secure_store", Context.MODE_PRIVATE)

  @Before
  fun installKeystore() = AndroidKeyStoreStandIn.install()

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()

  @Test
  fun setGetRemove() {
    assertEquals(true, call { module.setItem("token", "s3cret", it) }.result())
    // The stored string must not contain the plain value.
    assertFalse(prefs.getString("token", null)!!.contains("s3cret"))
    assertEquals("s3cret", call { module.getItem("token", it) }.result())
    call { module.removeItem("token", it) }
    assertNull(call { module.getItem("token", it) }.result())
  }

  @Test
  fun aValueCopiedUnderAnotherNameReadsAsAbsentAndIsDropped() {
    call { module.setItem("token", "s3cret", it) }
    // A ciphertext copied under another key reads as absent and is then removed. This shows each
    // stored value is tied to the name it was written under. commit writes at once, before getItem
    // runs.
    prefs.edit().putString("refresh", prefs.getString("token", null)).commit()
    assertNull(call { module.getItem("refresh", it) }.result())
    assertFalse(prefs.contains("refresh"))
  }
}
