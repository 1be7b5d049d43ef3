package com.garsavan.mobile.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Hardware-backed secure key/value storage: values are stored as AES-256-GCM
// under an AndroidKeyStore key.
//
// Storage layout: SharedPreferences("garsavan_secure_store") maps each item name
// to Base64(iv(12) || ciphertext || tag(16)). The key is in the Keystore; the iv
// is stored alongside each value. The item name is bound as AAD so a ciphertext
// can't be swapped between keys.
//
// getItem reads ONLY the hardware-encrypted value. A value that can't be
// decrypted is removed and treated as absent.
class PGSecureStoreModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "pg-secure-store-v1"
    private const val PREFS = "garsavan_secure_store"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    // Keystore + prefs work runs off the RN thread and hands off via Promise.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  }

  override fun getName(): String = "PGSecureStoreModule"

  private fun prefs(): SharedPreferences =
    reactContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun keyStore(): KeyStore =
    KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  // The AES-256-GCM key, created in the Android Keystore on first use.
  @Synchronized
  private fun secretKey(): SecretKey {
    // The lock keeps two callers from both finding no key and each generating one under the same
    // alias.
    val store = keyStore()
    (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    // Randomized encryption is required, so the Keystore picks each IV; encrypt reads it back
    // rather than supplying one.
    val spec = KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setRandomizedEncryptionRequired(true)
      .build()
    generator.init(spec)
    return generator.generateKey()
  }

  private fun encrypt(name: String, plain: String): String {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey())
    // AAD must be given before the plaintext. Decrypt passes the same name, so a value copied
    // under another name fails the tag check.
    cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
    val iv = cipher.iv
    val ciphertextAndTag = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
    // Example: a 5-byte value gives 12 + 5 + 16 = 33 bytes, which Base64 encodes as 44 characters.
    val blob = ByteArray(iv.size + ciphertextAndTag.size)
    System.arraycopy(iv, 0, blob, 0, iv.size)
    System.arraycopy(ciphertextAndTag, 0, blob, iv.size, ciphertextAndTag.size)
    return Base64.encodeToString(blob, Base64.NO_WRAP)
  }

  private fun decrypt(name: String, stored: String): String {
    val blob = Base64.decode(stored, Base64.NO_WRAP)
    // Rejects blobs with nothing after the IV. A body shorter than the 16-byte tag fails in
    // doFinal instead; both reach getItem's removal path.
    if (blob.size <= IV_BYTES) throw IllegalArgumentException("stored value too short")
    val iv = blob.copyOfRange(0, IV_BYTES)
    val ciphertextAndTag = blob.copyOfRange(IV_BYTES, blob.size)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, iv))
    cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
    return String(cipher.doFinal(ciphertextAndTag), Charsets.UTF_8)
  }

  // Resolves with the decrypted value, or null when absent OR when the stored
  // value can't be decrypted (e.g. a legacy plaintext value, or a key reset) —
  // which removes the bad entry so the caller treats it as unprovisioned.
  @ReactMethod
  fun getItem(name: String, promise: Promise) {
    worker.execute {
      try {
        val stored = prefs().getString(name, null)
        if (stored == null) {
          promise.resolve(null)
          return@execute
        }
        try {
          promise.resolve(decrypt(name, stored))
        } catch (_: Throwable) {
          // Undecryptable: drop it and report absent.
          prefs().edit().remove(name).commit()
          promise.resolve(null)
        }
      } catch (e: Throwable) {
        // Reached when reading prefs fails, or when removing an undecryptable entry itself throws.
        promise.reject("secure_get_failed", e.javaClass.simpleName, e)
      }
    }
  }

  @ReactMethod
  fun setItem(name: String, value: String, promise: Promise) {
    worker.execute {
      try {
        // commit rather than apply: it writes synchronously and reports success, so the promise
        // settles only after the write.
        val ok = prefs().edit().putString(name, encrypt(name, value)).commit()
        if (ok) promise.resolve(true) else promise.reject("secure_set_failed", "could not write the value")
      } catch (e: Throwable) {
        promise.reject("secure_set_failed", e.javaClass.simpleName, e)
      }
    }
  }

  @ReactMethod
  fun removeItem(name: String, promise: Promise) {
    worker.execute {
      try {
        prefs().edit().remove(name).commit()
        promise.resolve(true)
      } catch (e: Throwable) {
        promise.reject("secure_remove_failed", e.javaClass.simpleName, e)
      }
    }
  }
}
