/*
 * Exposes SHA-1, two-key 3DES-CBC encryption and decryption, a retail MAC and random bytes to
 * JavaScript as promise-based bridge methods. Each call converts its int-array arguments with
 * readableArrayToByteArray, runs a platform cipher or digest, converts the output back with
 * byteArrayToReadableArray and resolves the promise. Any exception raised along the way, including
 * one from a too-short key or a misaligned length, is caught and becomes a rejection. Only des3Mac
 * pads its input, through iso9797Pad. The single SecureRandom is the only state shared between
 * calls.
 */
package com.garsavan.mobile.nfc

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import java.security.SecureRandom
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * PGChipModule — thin Kotlin crypto primitives exposed to JS, wrapping
 * the platform javax.crypto / MessageDigest classes. No hand-rolled
 * crypto.
 *
 * Byte arrays cross the bridge as arrays of ints in 0..255. Every
 * failure rejects the promise with a method-specific error code.
 */
class PGChipModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Created once with the module and reused by every randomBytes call.
     */
    private val secureRandom = SecureRandom()

    override fun getName(): String = "PGChipModule"

    // ─── SHA-1 ───

    @ReactMethod
    fun sha1(data: ReadableArray, promise: Promise) {
        try {
            val input = readableArrayToByteArray(data)
            // A fresh MessageDigest is fetched per call, so concurrent calls share no digest
            // state.
            val hash = MessageDigest.getInstance("SHA-1").digest(input)
            promise.resolve(byteArrayToReadableArray(hash))
        } catch (e: Exception) {
            promise.reject("SHA1_ERROR", "SHA-1 computation failed: ${e.message}", e)
        }
    }

    // ─── 3DES-CBC Encrypt via javax.crypto (two-key 3DES, zero IV) ───

    @ReactMethod
    fun des3Encrypt(key: ReadableArray, data: ReadableArray, promise: Promise) {
        try {
            val keyBytes = readableArrayToByteArray(key)
            val dataBytes = readableArrayToByteArray(data)
            // The 24-byte key is laid out as k1 k2 k1: bytes 0..15 first, then bytes 0..7 again. A
            // key shorter than 16 bytes makes arraycopy throw, and the promise rejects. Bytes past
            // 16 are ignored.
            val k3 = ByteArray(24)
            System.arraycopy(keyBytes, 0, k3, 0, 16)
            System.arraycopy(keyBytes, 0, k3, 16, 8)
            val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k3, "DESede"),
                IvParameterSpec(ByteArray(8)))
            // With NoPadding the data length must be a multiple of 8. For example, 10 bytes throw
            // and reject with DES3_ENC_ERROR, while 16 bytes give 16 bytes back.
            val enc = cipher.doFinal(dataBytes)
            promise.resolve(byteArrayToReadableArray(enc))
        } catch (e: Exception) {
            promise.reject("DES3_ENC_ERROR", "3DES encryption failed: ${e.message}", e)
        }
    }

    // ─── 3DES-CBC Decrypt ───

    @ReactMethod
    fun des3Decrypt(key: ReadableArray, data: ReadableArray, promise: Promise) {
        try {
            val keyBytes = readableArrayToByteArray(key)
            val dataBytes = readableArrayToByteArray(data)
            val k3 = ByteArray(24)
            System.arraycopy(keyBytes, 0, k3, 0, 16)
            // The key is expanded the same way as in des3Encrypt, so a result from des3Encrypt
            // with the same key decrypts back to its input.
            System.arraycopy(keyBytes, 0, k3, 16, 8)
            val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(k3, "DESede"),
                IvParameterSpec(ByteArray(8)))
            val dec = cipher.doFinal(dataBytes)
            promise.resolve(byteArrayToReadableArray(dec))
        } catch (e: Exception) {
            promise.reject("DES3_DEC_ERROR", "3DES decryption failed: ${e.message}", e)
        }
    }

    // ─── Retail MAC (ISO 9797-1 MAC Algorithm 3) ───
    // Single-DES CBC-MAC with k1 over all but the last block of the
    // ISO-9797-padded data, then 3DES (k1 k2 k1) of the last chained block.

    @ReactMethod
    fun des3Mac(key: ReadableArray, data: ReadableArray, promise: Promise) {
        try {
            val keyBytes = readableArrayToByteArray(key)
            val dataBytes = readableArrayToByteArray(data)
            val padded = iso9797Pad(dataBytes)
            val k1 = keyBytes.copyOfRange(0, 8)
            val k3 = ByteArray(24)
            System.arraycopy(keyBytes, 0, k3, 0, 16)
            System.arraycopy(keyBytes, 0, k3, 16, 8)

            var prev = ByteArray(8)
            // The padded length is always at least 8, so this is never negative. For example, 9
            // input bytes pad to 16, giving one single-DES block before the final block.
            val fullBlocks = padded.size / 8 - 1
            for (i in 0 until fullBlocks) {
                // This XORs the previous chained value (zeros at first) into the block before
                // encrypting, which forms the CBC chain.
                val blk = ByteArray(8) { j -> (prev[j].toInt() xor padded[8 * i + j].toInt()).toByte() }
                val c = Cipher.getInstance("DES/ECB/NoPadding")
                c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k1, "DES"))
                prev = c.doFinal(blk)
            }
            // The final padded block is chained the same way, but it is encrypted with the full k1
            // k2 k1 key rather than k1 alone.
            val lastBlk = ByteArray(8) { j ->
                (prev[j].toInt() xor padded[8 * fullBlocks + j].toInt()).toByte()
            }
            val mac = Cipher.getInstance("DESede/ECB/NoPadding")
            mac.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k3, "DESede"))
            val result = mac.doFinal(lastBlk)
            promise.resolve(byteArrayToReadableArray(result))
        } catch (e: Exception) {
            promise.reject("DES3_MAC_ERROR", "DES MAC computation failed: ${e.message}", e)
        }
    }

    // ─── Cryptographically secure random bytes ───

    @ReactMethod
    fun randomBytes(length: Int, promise: Promise) {
        try {
            // A negative length throws here and rejects with RANDOM_ERROR. A length of zero
            // resolves to an empty array.
            val bytes = ByteArray(length)
            secureRandom.nextBytes(bytes)
            promise.resolve(byteArrayToReadableArray(bytes))
        } catch (e: Exception) {
            promise.reject("RANDOM_ERROR", "Random bytes generation failed: ${e.message}", e)
        }
    }

    // ─── ISO/IEC 9797-1 Method 2 Padding ───

    private fun iso9797Pad(data: ByteArray): ByteArray {
        // The 0x80 marker counts as one byte before the length is rounded up to 8. For example, 5
        // bytes give padLen 2 and a total of 8. 7 bytes give padLen 8, which adds nothing, so the
        // total is 8. 8 bytes give a total of 16.
        val padLen = 8 - ((data.size + 1) % 8)
        val padded = ByteArray(data.size + 1 + if (padLen == 8) 0 else padLen)
        System.arraycopy(data, 0, padded, 0, data.size)
        // The 0x80 marker is always added, so empty input still pads to one block: 0x80 followed
        // by seven zeros.
        padded[data.size] = 0x80.toByte()
        // Remaining bytes already zero
        return padded
    }

    // ─── ReadableArray ↔ ByteArray conversion ───

    private fun readableArrayToByteArray(array: ReadableArray): ByteArray {
        // Only the low 8 bits of each int are kept. For example, 255 and -1 both become the byte
        // 0xFF, and 256 becomes 0.
        return ByteArray(array.size()) { i -> (array.getInt(i) and 0xFF).toByte() }
    }

    private fun byteArrayToReadableArray(bytes: ByteArray): WritableArray {
        val array = Arguments.createArray()
        for (b in bytes) {
            // The mask undoes sign extension, so the byte 0xFF goes out as 255 rather than -1.
            array.pushInt(b.toInt() and 0xFF)
        }
        return array
    }
}
