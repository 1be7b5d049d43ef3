package com.garsavan.mobile.device

import android.media.MediaDrm
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.security.MessageDigest
import java.util.UUID

// One native method:
//
//   getDrmSignal(): Promise<{ hash: string | null, level: string, error?: string }>
//
// `hash`  — hex SHA-256(PREFIX || deviceUniqueId), NEVER the raw ID.
// `level` — "L1" | "L2" | "L3" | "unknown".
//
// MediaDrm is opened per call and ALWAYS released in a finally; the raw
// deviceUniqueId buffer is zeroed after hashing; the raw ID is never logged,
// persisted, or returned. A null hash is expected on devices without Widevine
// and is returned (not thrown).
class PGDeviceModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val PREFIX = "garsavan-device-v1:"
    private val WIDEVINE_UUID: UUID =
      UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
  }

  override fun getName(): String = "PGDeviceModule"

  override fun getConstants(): MutableMap<String, Any?> =
    hashMapOf(
      "distribution" to "direct",
      "orgSlug" to "",
      "packageName" to reactApplicationContext.packageName,
    )

  private fun result(hash: String?, level: String, error: String?): WritableMap {
    val map = Arguments.createMap()
    if (hash != null) map.putString("hash", hash) else map.putNull("hash")
    map.putString("level", level)
    if (error != null) map.putString("error", error)
    return map
  }

  private fun normaliseLevel(raw: String?): String =
    when (raw?.trim()?.uppercase()) {
      "L1" -> "L1"
      "L2" -> "L2"
      "L3" -> "L3"
      else -> "unknown" // includes "Unknown" and null
    }

  private fun hex(bytes: ByteArray): String {
    val out = StringBuilder(bytes.size * 2)
    for (b in bytes) {
      // Masking maps a signed byte to 0..255: byte -1 becomes 255, written "ff". A 32-byte SHA-256
      // digest gives 64 characters.
      val v = b.toInt() and 0xff
      out.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0x0f])
    }
    return out.toString()
  }

  @ReactMethod
  fun getDrmSignal(promise: Promise) {
    // Declared outside the try so the finally can release it on every exit path, including the
    // early returns.
    var drm: MediaDrm? = null
    try {
      // Checked before constructing MediaDrm, which throws for an unsupported scheme; this gives
      // that case its own error code.
      if (!MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID)) {
        promise.resolve(result(null, "unknown", "no_widevine"))
        return
      }

      drm = MediaDrm(WIDEVINE_UUID)

      val level = try {
        normaliseLevel(drm.getPropertyString("securityLevel"))
      } catch (_: Throwable) {
        "unknown"
      }

      // Caught separately so the level read above still reaches the caller.
      val deviceId: ByteArray? = try {
        drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
      } catch (_: Throwable) {
        null
      }

      // An empty ID is refused because hashing it would give the prefix-only digest, the same for
      // every such device.
      if (deviceId == null || deviceId.isEmpty()) {
        promise.resolve(result(null, level, "no_device_id"))
        return
      }

      val md = MessageDigest.getInstance("SHA-256")
      md.update(PREFIX.toByteArray(Charsets.UTF_8))
      md.update(deviceId)
      val digest = md.digest()
      val hex = hex(digest)
      // Best-effort scrub of the raw buffer we read.
      deviceId.fill(0)
      promise.resolve(result(hex, level, null))
    } catch (e: Throwable) {
      // Anonymous exception classes have an empty simple name, hence the fallback. Level is
      // "unknown" here even if it was read.
      val reason = e.javaClass.simpleName.ifEmpty { "drm_failed" }
      promise.resolve(result(null, "unknown", reason))
    } finally {
      try {
        drm?.release()
      } catch (_: Throwable) {
        // ignore
      }
    }
  }
}
