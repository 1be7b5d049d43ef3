/*
 * These tests drive PGBiometricModule through a JsPromise under Robolectric. A fresh
 * AndroidKeyStoreStandIn is installed before every test, so RSA key pairs can be created and used.
 * Signing needs calls in order: createKeys, then resume to give the context a current activity,
 * then signWithBiometric, with the main looper idled around the simulated finger.
 * ShadowBiometricPrompt plays the user's touch, failure or cancel, and the module turns each one
 * into the resolved map checked here.
 */
package com.garsavan.mobile.biometric

import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.BridgeReactContext
import com.garsavan.mobile.host.AndroidKeyStoreStandIn
import com.garsavan.mobile.host.JsPromise
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class PGBiometricModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = BridgeReactContext(app)
    /**
     * The module holds this same context, so activities handed to context.onHostResume are the
     * ones it sees.
     */
    private val module = PGBiometricModule(context)

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    /**
     * Makes a promise, passes it to the module call, waits for it to settle, and returns it so its
     * map, result or code can be read.
     */
    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()

    /**
     * The module reports the public key as base64 X.509 SubjectPublicKeyInfo. Parsing it as RSA
     * fails if the key is of another type.
     */
    private fun publicKey(base64: Any?) = KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64 as String))) as RSAPublicKey

    @Test
    fun createCheckAndDeleteTheKeyPair() {
        val created = call { module.createKeys(it) }.map()
        // A 2048-bit modulus shows the created pair is RSA-2048.
        assertEquals(2048, publicKey(created["publicKey"]).modulus.bitLength())
        assertEquals(mapOf("keysExist" to true), call { module.keysExist(it) }.map())
        assertEquals(true, call { module.deleteKeys(it) }.result())
        assertEquals(mapOf("keysExist" to false), call { module.keysExist(it) }.map())
    }

    /**
     * The first idle runs what the module queued on the main thread, so a prompt session exists
     * before finger acts on it. The second idle runs the callbacks that then settle the promise.
     */
    private fun sign(finger: () -> Unit): JsPromise {
        val promise = JsPromise()
        module.signWithBiometric("payload", "Title", promise)
        shadowOf(Looper.getMainLooper()).idle()
        finger()
        shadowOf(Looper.getMainLooper()).idle()
        return promise.await()
    }

    /**
     * Builds a FragmentActivity through its full setup and reports it resumed, which makes it the
     * context's current activity.
     */
    private fun resume() = context.onHostResume(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())

    @Test
    fun signAfterAGoodTouchVerifiesWithTheCreatedKey() {
        val publicKey = publicKey(call { module.createKeys(it) }.map()["publicKey"])
        resume()
        val result = sign { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }.map()
        assertEquals(true, result["success"])
        // The signature has to verify as SHA256withRSA over the UTF-8 bytes of "payload" with the
        // public key from createKeys. This proves the matching private key signed exactly the
        // payload that was passed in.
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update("payload".toByteArray())
        }
        assertTrue(verifier.verify(Base64.getDecoder().decode(result["signature"] as String)))
    }

    @Test
    fun wrongFingerAndCancelResolveUnsuccessful() {
        call { module.createKeys(it) }
        resume()
        // An unrecognised finger resolves rather than rejects, with success false and
        // notRecognized true.
        val wrong = sign { ShadowBiometricPrompt.failCurrentSessionOnce() }.map()
        assertEquals(false, wrong["success"])
        assertEquals(true, wrong["notRecognized"])
        val cancel = sign {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        }.map()
        // A cancel is not reported as notRecognized, and the prompt's own error code comes back as
        // a number.
        assertEquals(false, cancel["success"])
        assertEquals(false, cancel["notRecognized"])
        assertEquals(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, (cancel["errorCode"] as Number).toInt())
        // An empty title resolves unsuccessfully without any finger step, and keyInvalidated false
        // shows the failure is not blamed on the key.
        val untitled = call { module.signWithBiometric("payload", "", it) }.map()
        assertEquals(false, untitled["success"])
        assertEquals(false, untitled["keyInvalidated"])
    }

    @Test
    fun signRejectsWithoutKeyOrActivity() {
        call { module.deleteKeys(it) }
        // With neither a key nor an activity the module reports NO_ACTIVITY, so the activity is
        // checked before the key. Once resumed, the missing key shows as NO_KEY.
        assertEquals("NO_ACTIVITY", call { module.signWithBiometric("payload", "Title", it) }.code)
        resume()
        assertEquals("NO_KEY", call { module.signWithBiometric("payload", "Title", it) }.code)
    }

    @Test
    fun enrollmentOpensBiometricEnrollForStrongBiometrics() {
        // No activity has been resumed yet in this test, so enrollment rejects here.
        assertEquals("NO_ACTIVITY", call { module.openFingerprintEnrollment(it) }.code)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        context.onHostResume(activity)
        assertEquals(true, call { module.openFingerprintEnrollment(it) }.result())
        val intent = shadowOf(activity).nextStartedActivity
        // Enrollment starts the system biometric-enroll screen and asks for strong biometrics
        // only.
        assertEquals("android.settings.BIOMETRIC_ENROLL", intent.action)
        assertEquals(
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
            intent.getIntExtra("android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED", 0),
        )
    }

    @Test
    fun enrolledFingerprintCount() {
        val fingerprints: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setDefaultFingerprints(3)
        assertEquals(
            mapOf("count" to 3.0, "isFull" to false, "hasFingerprints" to true),
            call { module.getEnrolledFingerprintCount(it) }.map(),
        )
        fingerprints.setDefaultFingerprints(5)
        assertEquals(true, call { module.getEnrolledFingerprintCount(it) }.map()["isFull"])
    }
}
