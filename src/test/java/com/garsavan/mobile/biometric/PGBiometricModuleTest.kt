package com.garsavan.mobile.biometric

import com.facebook.react.bridge.BridgeReactContext
import com.garsavan.mobile.host.AndroidKeyStoreStandIn
import com.garsavan.mobile.host.JsPromise
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PGBiometricModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = BridgeReactContext(app)
    private val module = PGBiometricModule(context)

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()

    private fun publicKey(base64: Any?) = KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64 as String))) as RSAPublicKey

    @Test
    fun createCheckAndDeleteTheKeyPair() {
        val created = call { module.createKeys(it) }.map()
        assertEquals(2048, publicKey(created["publicKey"]).modulus.bitLength())
        assertEquals(mapOf("keysExist" to true), call { module.keysExist(it) }.map())
        assertEquals(true, call { module.deleteKeys(it) }.result())
        assertEquals(mapOf("keysExist" to false), call { module.keysExist(it) }.map())
    }
}
