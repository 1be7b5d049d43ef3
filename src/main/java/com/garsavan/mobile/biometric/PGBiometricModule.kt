/*
 * Exposes an Android Keystore RSA key pair to JavaScript as a React Native module, and ties every
 * use of the private key to a strong biometric scan. createKeys must run before signWithBiometric.
 * It replaces any key under the one fixed alias and returns the public key, which the caller can
 * keep to verify later signatures. signWithBiometric loads the private key and starts a
 * SHA256withRSA Signature with it. It then passes that Signature through a BiometricPrompt, so
 * signing only completes after a successful scan. Failed scans, prompt errors and key errors
 * resolve with a map whose success flag is false, while a missing activity or key rejects the
 * promise.
 */
package com.garsavan.mobile.biometric

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableKeyException

/**
 * Keeps the ReactApplicationContext so methods can reach the current activity and system services
 * when JavaScript calls them.
 */
class PGBiometricModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Every method uses this single alias, so at most one key pair exists at a time and
         * createKeys overwrites it.
         */
        private const val KEY_ALIAS = "GarsaVan_Biometric_Key"
        /**
         * Provider name for the Android Keystore; each method calls load(null) on a fresh instance
         * before any alias lookup.
         */
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }

    /**
     * JavaScript finds the module under this name.
     */
    override fun getName(): String = "PGBiometricModule"

    /**
     * Deletes any existing entry first, so the public key from an earlier call no longer verifies
     * new signatures; resolves { publicKey } as Base64 of the X.509-encoded public key.
     */
    @ReactMethod
    fun createKeys(promise: Promise) {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)

            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS)
            }

            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE
            )

            // Digest and padding here must match the "SHA256withRSA" algorithm used in
            // signWithBiometric, and requiring user authentication means the private key can only
            // sign after the user authenticates.
            val builder = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setKeySize(2048)
                .setUserAuthenticationRequired(true)

            // setUserAuthenticationParameters is only available on API 30+;
            // there it restricts the key to strong biometrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A timeout of 0 requires authentication for each use of the key, which is why
                // signing goes through a CryptoObject rather than a time window.
                builder.setUserAuthenticationParameters(
                    0, KeyProperties.AUTH_BIOMETRIC_STRONG
                )
            }

            keyPairGenerator.initialize(builder.build())
            val keyPair = keyPairGenerator.generateKeyPair()

            // NO_WRAP keeps the Base64 text on one line with no newline characters.
            val publicKeyBase64 = Base64.encodeToString(
                keyPair.public.encoded, Base64.NO_WRAP
            )

            val result = Arguments.createMap()
            result.putString("publicKey", publicKeyBase64)
            promise.resolve(result)
        } catch (e: Exception) {
            // Any failure during lookup, deletion or generation rejects with KEY_ERROR and carries
            // the exception message.
            promise.reject("KEY_ERROR", "Failed to create keys: ${e.message}", e)
        }
    }

    /**
     * Resolves true whether or not a key existed, so repeated calls behave the same.
     */
    @ReactMethod
    fun deleteKeys(promise: Promise) {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("KEY_ERROR", "Failed to delete keys: ${e.message}", e)
        }
    }

    @ReactMethod
    fun signWithBiometric(payload: String, promptTitle: String, promise: Promise) {
        // BiometricPrompt needs a FragmentActivity; when there is no current activity, or it is
        // not a FragmentActivity, the call rejects before touching the keystore.
        val activity = reactContext.currentActivity as? FragmentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available")
            return
        }

        // Keystore work and prompt setup run on the UI thread; the promise then settles later in
        // callbacks delivered on the main executor.
        activity.runOnUiThread {
            try {
                val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
                keyStore.load(null)

                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    promise.reject("NO_KEY", "No biometric key found. Call createKeys() first.")
                    return@runOnUiThread
                }

                // Android Keystore entries take no password, so null is passed; a result that is
                // not a PrivateKey rejects with KEY_INVALID.
                val privateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
                if (privateKey == null) {
                    promise.reject("KEY_INVALID", "Key invalidated — biometrics changed")
                    return@runOnUiThread
                }

                val signature = Signature.getInstance("SHA256withRSA")

                // Try to init the signature — if the key was invalidated because
                // fingerprints were added/removed, this throws
                try {
                    // Resolving rather than rejecting here lets JavaScript read keyInvalidated and
                    // know that it must call createKeys again.
                    signature.initSign(privateKey)
                } catch (e: Exception) {
                    // Key is invalidated — fingerprints changed, can't use for auth
                    val result = Arguments.createMap()
                    result.putBoolean("success", false)
                    result.putBoolean("keyInvalidated", true)
                    result.putString("error", "Key invalidated — new fingerprints were added")
                    promise.resolve(result)
                    return@runOnUiThread
                }

                // Wrapping the initialized Signature binds it to this authentication, so sign()
                // only works after the prompt succeeds.
                val cryptoObject = BiometricPrompt.CryptoObject(signature)
                val executor = ContextCompat.getMainExecutor(activity)

                // Stays null until the prompt is built below; the failure callback needs it so it
                // can cancel the prompt.
                var promptRef: BiometricPrompt? = null
                // A promise may settle only once, so each callback checks and sets this flag; any
                // later callback, such as an error after the prompt is cancelled, is ignored.
                var resolved = false

                val callback = object : BiometricPrompt.AuthenticationCallback() {
                    // Signs with the Signature returned in the result's CryptoObject. If that is
                    // missing, the exception thrown below becomes a SIGN_ERROR rejection.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (resolved) return
                        resolved = true
                        try {
                            val crypto = result.cryptoObject
                            val sig = crypto?.signature

                            if (sig != null) {
                                // The verifier must encode the payload the same way: "abc" yields
                                // 3 bytes, but non-ASCII characters take several bytes each.
                                val payloadBytes = payload.toByteArray(Charsets.UTF_8)
                                sig.update(payloadBytes)
                                val signatureBytes = sig.sign()
                                val signatureBase64 = Base64.encodeToString(
                                    signatureBytes, Base64.NO_WRAP
                                )

                                val resultMap = Arguments.createMap()
                                resultMap.putBoolean("success", true)
                                resultMap.putString("signature", signatureBase64)
                                promise.resolve(resultMap)
                            } else {
                                throw Exception("No crypto object returned")
                            }
                        } catch (e: Exception) {
                            promise.reject("SIGN_ERROR", "Signing failed: ${e.message}", e)
                        }
                    }

                    override fun onAuthenticationFailed() {
                        // Called for each non-matching fingerprint attempt.
                        // The first failure ends the prompt and resolves the result.
                        if (resolved) return
                        resolved = true
                        // Closes the prompt so the dialog does not stay open after the promise has
                        // resolved.
                        promptRef?.cancelAuthentication()
                        val resultMap = Arguments.createMap()
                        resultMap.putBoolean("success", false)
                        resultMap.putBoolean("notRecognized", true)
                        resultMap.putString("error", "Fingerprint not recognized")
                        promise.resolve(resultMap)
                    }

                    // Covers cases such as the Cancel button or lockout; the BiometricPrompt
                    // errorCode is passed through so JavaScript can tell them apart, and
                    // notRecognized is false to separate them from a bad scan.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (resolved) return
                        resolved = true
                        val resultMap = Arguments.createMap()
                        resultMap.putBoolean("success", false)
                        resultMap.putBoolean("notRecognized", false)
                        resultMap.putInt("errorCode", errorCode)
                        resultMap.putString("error", errString.toString())
                        promise.resolve(resultMap)
                    }
                }

                val biometricPrompt = BiometricPrompt(activity, executor, callback)
                promptRef = biometricPrompt

                // A negative button is required when device credentials are not allowed, and
                // BIOMETRIC_STRONG matches the key's restriction to strong biometrics.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(promptTitle)
                    .setSubtitle("Touch the fingerprint sensor")
                    .setNegativeButtonText("Cancel")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                    )
                    .build()

                // Returns at once; the result arrives through the callback above.
                biometricPrompt.authenticate(promptInfo, cryptoObject)

            } catch (e: Exception) {
                // Only a key the keystore can no longer use (fingerprint changed) is reported as
                // invalidated; any other error, such as an empty prompt title, is not.
                val resultMap = Arguments.createMap()
                resultMap.putBoolean("success", false)
                resultMap.putBoolean(
                    "keyInvalidated",
                    e is KeyPermanentlyInvalidatedException || e is UnrecoverableKeyException
                )
                resultMap.putString("error", "Key error: ${e.message}")
                promise.resolve(resultMap)
            }
        }
    }

    /**
     * Chooses a settings screen by API level; it resolves true once the screen has started, not
     * when enrollment finishes.
     */
    @ReactMethod
    fun openFingerprintEnrollment(promise: Promise) {
        try {
            val activity = reactContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "No activity available")
                return
            }

            val intent = when {
                // Android 11+ — direct biometric enrollment flow
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    // Limits enrollment to strong biometrics, the same class the key and prompt
                    // require.
                    Intent("android.settings.BIOMETRIC_ENROLL").apply {
                        putExtra(
                            "android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED",
                            BiometricManager.Authenticators.BIOMETRIC_STRONG
                        )
                    }
                }
                // Android 9–10 — fingerprint enrollment settings
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    Intent("android.settings.FINGERPRINT_ENROLL")
                }
                // Android 8 and below — general security settings
                else -> {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
            }

            activity.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            // Final fallback: general security settings
            try {
                // If the activity is gone by now, the resulting exception lands in the inner catch
                // and rejects with SETTINGS_ERROR.
                reactContext.currentActivity!!.startActivity(
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                )
                promise.resolve(true)
            } catch (e2: Exception) {
                promise.reject("SETTINGS_ERROR", "Could not open settings: ${e2.message}", e2)
            }
        }
    }

    /**
     * Checks only that the alias is present, not whether the key can still be initialized for
     * signing.
     */
    @ReactMethod
    fun keysExist(promise: Promise) {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            val result = Arguments.createMap()
            result.putBoolean("keysExist", keyStore.containsAlias(KEY_ALIAS))
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("KEY_ERROR", "Failed to check keys: ${e.message}", e)
        }
    }

    /**
     * Reads the list of enrolled fingerprints by reflection from the "fingerprint" system service
     * and reports its size. For example, 3 gives count 3, isFull false and hasFingerprints true.
     */
    @ReactMethod
    fun getEnrolledFingerprintCount(promise: Promise) {
        try {
            val result = Arguments.createMap()

            // Query FingerprintManager reflectively for the enrolled fingerprints
            val fpManager = reactContext.getSystemService("fingerprint")
            if (fpManager != null) {
                val method = fpManager.javaClass.getMethod("getEnrolledFingerprints")
                // A result that is not a List becomes null, which gives a count of 0.
                val fps = method.invoke(fpManager) as? List<*>
                val count = fps?.size ?: 0
                result.putInt("count", count)
                // isFull becomes true at 5 or more; 4 gives false.
                result.putBoolean("isFull", count >= 5)
                result.putBoolean("hasFingerprints", count > 0)
            } else {
                // No fingerprint hardware
                result.putInt("count", -1)
                result.putBoolean("isFull", false)
                result.putBoolean("hasFingerprints", false)
            }

            promise.resolve(result)
        } catch (e: Exception) {
            // If we can't check, fall back to safe defaults
            val result = Arguments.createMap()
            // Any exception, including a reflection failure, resolves with the same values as the
            // no-hardware case, so JavaScript cannot tell the two apart.
            result.putInt("count", -1)
            result.putBoolean("isFull", false)
            result.putBoolean("hasFingerprints", false)
            promise.resolve(result)
        }
    }
}
