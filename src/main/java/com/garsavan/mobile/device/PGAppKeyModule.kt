/*
 * Exposes to React Native two hardware-backed EC signing keys, the app key and the station key,
 * each held in Android Keystore under a random alias that is remembered in a private
 * SharedPreferences file. `generateIn` drives both generation methods: it retires the previous
 * alias, tries StrongBox when the device advertises it, saves the new alias, then returns the
 * attestation chain and the reported security level. `sign` takes the alias from the caller, so JS
 * must first get it from a generate or status call. Generation, signing and file hashing run on
 * one shared background thread, while status, delete and `sha256Hex` run on the calling thread.
 */
package com.garsavan.mobile.device

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's hardware-backed signing identity.
 *
 * `generateKey(challenge)` mints an EC P-256 key inside Android Keystore, with
 * StrongBox preferred and a non-StrongBox key as the fallback, carrying the caller's
 * challenge in its attestation chain. `sign` produces SHA256withECDSA signatures
 * with that key; the private key never leaves the keystore. `sha256Hex` and
 * `sha256File` are SHA-256 helpers returning lowercase hex.
 */
class PGAppKeyModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "PGAppKeyModule"

  /**
   * Both identities share this one private prefs file and are kept apart only by the PREF_ALIAS
   * and PREF_STATION_ALIAS entries.
   */
  private fun prefs(): SharedPreferences =
    reactContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Loading with a null parameter opens the Android Keystore provider. A new instance is made on
   * every call rather than cached.
   */
  private fun keyStore(): KeyStore =
    KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

  /**
   * Each byte becomes two lowercase hex digits. Masking with 0xff stops negative bytes from
   * sign-extending, so byte -1 gives 0xff, then "f" and "f".
   */
  private fun hex(bytes: ByteArray): String {
    val sb = StringBuilder(bytes.size * 2)
    for (b in bytes) {
      sb.append("0123456789abcdef"[(b.toInt() and 0xff) ushr 4])
      sb.append("0123456789abcdef"[b.toInt() and 0x0f])
    }
    return sb.toString()
  }

  /**
   * Expects URL-safe base64 without padding or line breaks. Malformed input throws, and
   * generateIn's outer catch turns that into app_key_failed.
   */
  private fun decodeChallenge(challenge: String): ByteArray =
    Base64.decode(challenge, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

  /**
   * Builds a sign-only P-256 key limited to SHA-256, which matches the SHA256withECDSA used in
   * sign.
   */
  private fun spec(alias: String, challenge: ByteArray, strongBox: Boolean): KeyGenParameterSpec {
    val builder =
      KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        // Our nonce goes into the attestation extension.
        .setAttestationChallenge(challenge)
    // The StrongBox setter exists only from API 28, so the flag is skipped below that.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setIsStrongBoxBacked(true)
    }
    return builder.build()
  }

  /**
   * The key pair is created inside the keystore under the alias. The returned pair is discarded,
   * and all later access goes through the alias.
   */
  private fun generate(alias: String, challenge: ByteArray, strongBox: Boolean) {
    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
    generator.initialize(spec(alias, challenge, strongBox))
    generator.generateKeyPair()
  }

  /**
   * Any failure, including the cast when the alias is missing, yields "unknown" instead of an
   * error.
   */
  private fun securityLevel(alias: String): String {
    return try {
      val priv = keyStore().getKey(alias, null) as PrivateKey
      val info =
        KeyFactory.getInstance(priv.algorithm, ANDROID_KEYSTORE)
          .getKeySpec(priv, KeyInfo::class.java)
      // API 31+ reports an exact level. Older versions give only a boolean, so a StrongBox key
      // there is reported as "tee".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        when (info.securityLevel) {
          KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
          KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
          KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
          else -> "unknown"
        }
      } else {
        if (info.isInsideSecureHardware) "tee" else "software"
      }
    } catch (_: Throwable) {
      "unknown"
    }
  }

  /**
   * A null or empty alias is ignored and errors are swallowed, so callers can delete without
   * checking first.
   */
  private fun deleteQuietly(alias: String?) {
    if (alias.isNullOrEmpty()) return
    try {
      val ks = keyStore()
      if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    } catch (_: Throwable) {
      // best effort
    }
  }

  @ReactMethod
  fun getKeyStatus(promise: Promise) = keyStatus(PREF_ALIAS, promise)

  /** Same shape as [getKeyStatus], but for the station key (`pg-station-key-v1-*`). */
  @ReactMethod
  fun getStationKeyStatus(promise: Promise) = keyStatus(PREF_STATION_ALIAS, promise)

  /**
   * The alias can be saved while its key is gone, for example after the keystore was cleared. That
   * resolves with the alias set and exists false.
   */
  private fun keyStatus(prefKey: String, promise: Promise) {
    try {
      val alias = prefs().getString(prefKey, null)
      val out = Arguments.createMap()
      if (alias != null) out.putString("alias", alias) else out.putNull("alias")
      out.putBoolean("exists", alias != null && keyStore().containsAlias(alias))
      promise.resolve(out)
    } catch (t: Throwable) {
      promise.reject("app_key_status_failed", t.javaClass.simpleName, t)
    }
  }

  @ReactMethod
  fun generateKey(challenge: String, promise: Promise) =
    generateIn(PREF_ALIAS, ALIAS_PREFIX, challenge, promise)

  /**
   * Same hardware-backed key + attestation ceremony as [generateKey] for the station:
   * separate alias prefix and prefs slot, so deleting one key leaves the other intact.
   */
  @ReactMethod
  fun generateStationKey(challenge: String, promise: Promise) =
    generateIn(PREF_STATION_ALIAS, STATION_ALIAS_PREFIX, challenge, promise)

  /** Wipe ONLY the station key material. */
  @ReactMethod
  fun deleteStationKey(promise: Promise) {
    // The keystore entry is removed before the prefs entry. apply() writes the prefs
    // asynchronously.
    try {
      deleteQuietly(prefs().getString(PREF_STATION_ALIAS, null))
      prefs().edit().remove(PREF_STATION_ALIAS).apply()
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("delete_failed", t.javaClass.simpleName, t)
    }
  }

  private fun generateIn(
    prefKey: String,
    aliasPrefix: String,
    challenge: String,
    promise: Promise,
  ) {
    // The worker is single-threaded, so generations, signatures and file hashes run one at a time
    // in call order.
    worker.execute {
      try {
        val challengeBytes = decodeChallenge(challenge)
        // Length is checked on the decoded bytes. A 16-byte challenge is 22 unpadded characters,
        // while 15 or 129 bytes are rejected before any key is touched.
        if (challengeBytes.size < 16 || challengeBytes.size > 128) {
          promise.reject("bad_challenge", "challenge must be 16 to 128 bytes")
          return@execute
        }
        // One active key per identity: retire the old alias the moment a new one is requested.
        deleteQuietly(prefs().getString(prefKey, null))

        val alias = "$aliasPrefix${UUID.randomUUID()}"
        var strongBoxTried = false
        // StrongBox is attempted only on API 28+ with the feature present. strongBoxTried records
        // that attempt, not success; securityLevel shows which hardware actually holds the key.
        if (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            reactContext.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        ) {
          strongBoxTried = true
          // Any failure of the StrongBox attempt clears the partial entry and retries without
          // StrongBox. A failure of the retry reaches the outer catch.
          try {
            generate(alias, challengeBytes, strongBox = true)
          } catch (_: StrongBoxUnavailableException) {
            // No StrongBox available: fall back to a non-StrongBox key.
            deleteQuietly(alias)
            generate(alias, challengeBytes, strongBox = false)
          } catch (_: Throwable) {
            deleteQuietly(alias)
            generate(alias, challengeBytes, strongBox = false)
          }
        } else {
          generate(alias, challengeBytes, strongBox = false)
        }

        // The alias is saved before the chain is checked, so a no_attestation reject still leaves
        // the new key recorded.
        prefs().edit().putString(prefKey, alias).apply()

        val chain = keyStore().getCertificateChain(alias)
        if (chain.isNullOrEmpty()) {
          promise.reject("no_attestation", "the keystore returned no attestation chain")
          return@execute
        }
        val chainArr = Arguments.createArray()
        // Each certificate is DER-encoded, then base64 without wrapping.
        for (cert in chain) chainArr.pushString(b64(cert.encoded))

        val out = Arguments.createMap()
        out.putString("alias", alias)
        out.putArray("chain", chainArr)
        out.putString("securityLevel", securityLevel(alias))
        out.putBoolean("strongBoxTried", strongBoxTried)
        promise.resolve(out)
      } catch (t: Throwable) {
        promise.reject("app_key_failed", "${t.javaClass.simpleName}: ${t.message ?: ""}", t)
      }
    }
  }

  /**
   * The alias comes from the caller, not from prefs. A missing entry, or one that is not a private
   * key, resolves to no_key.
   */
  @ReactMethod
  fun sign(alias: String, payloadBase64: String, promise: Promise) {
    worker.execute {
      try {
        val priv = keyStore().getKey(alias, null) as? PrivateKey
        if (priv == null) {
          promise.reject("no_key", "no key under this alias (the app was reinstalled?)")
          return@execute
        }
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(priv)
        // The payload uses standard base64, unlike the URL-safe challenge. The signature returned
        // is the DER-encoded ECDSA value.
        sig.update(Base64.decode(payloadBase64, Base64.NO_WRAP))
        promise.resolve(b64(sig.sign()))
      } catch (t: Throwable) {
        promise.reject("sign_failed", "${t.javaClass.simpleName}: ${t.message ?: ""}", t)
      }
    }
  }

  @ReactMethod
  fun sha256Hex(text: String, promise: Promise) {
    // Runs on the calling thread, and the text is hashed as its UTF-8 bytes.
    try {
      val md = MessageDigest.getInstance("SHA-256")
      promise.resolve(hex(md.digest(text.toByteArray(Charsets.UTF_8))))
    } catch (t: Throwable) {
      promise.reject("hash_failed", t.javaClass.simpleName, t)
    }
  }

  /** SHA-256 of a local file (content://, file:// or plain path), read as a stream. */
  @ReactMethod
  fun sha256File(uri: String, promise: Promise) {
    worker.execute {
      var stream: InputStream? = null
      try {
        stream =
          if (uri.startsWith("content://") || uri.startsWith("file://")) {
            reactContext.contentResolver.openInputStream(Uri.parse(uri))
          } else {
            FileInputStream(File(uri))
          }
        if (stream == null) {
          promise.reject("file_unreadable", "could not open the file")
          return@execute
        }
        val md = MessageDigest.getInstance("SHA-256")
        // Reads 64 KiB at a time, so large files are never loaded whole.
        val buf = ByteArray(64 * 1024)
        while (true) {
          val n = stream.read(buf)
          if (n < 0) break
          md.update(buf, 0, n)
        }
        promise.resolve(hex(md.digest()))
      } catch (t: Throwable) {
        promise.reject("file_hash_failed", "${t.javaClass.simpleName}: ${t.message ?: ""}", t)
      } finally {
        // Closing in finally releases the stream on success, on reject and on the early return
        // alike.
        try {
          stream?.close()
        } catch (_: Throwable) {
          // best effort
        }
      }
    }
  }

  /** Deletes the app key and forgets its alias. */
  @ReactMethod
  fun deleteKey(promise: Promise) {
    try {
      // Mirrors deleteStationKey for the app key slot.
      deleteQuietly(prefs().getString(PREF_ALIAS, null))
      prefs().edit().remove(PREF_ALIAS).apply()
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("delete_failed", t.javaClass.simpleName, t)
    }
  }

  companion object {
    private const val PREFS = "garsavan_app_key"
    private const val PREF_ALIAS = "alias"
    private const val PREF_STATION_ALIAS = "station_alias"
    private const val ALIAS_PREFIX = "pg-app-key-v1-"
    private const val STATION_ALIAS_PREFIX = "pg-station-key-v1-"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * The companion holds a single worker for the process lifetime, shared by every module
     * instance.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  }
}
