/*
 * These tests check PGAppKeyModule, which makes attested EC keys bound to a server challenge,
 * replaces the old key on each new generation, and keeps a separate station key. They also cover
 * signing with a stored alias and SHA-256 hashing of text or of a file given as a path, a file URI
 * or a content URI. A fresh AndroidKeyStoreStandIn is installed before each test. Results are read
 * back the way a server would read them: the first chain certificate is parsed and its attestation
 * extension and public key are used.
 */
package com.garsavan.mobile.device

import android.net.Uri
import android.util.Base64
import com.facebook.react.bridge.BridgeReactContext
import com.garsavan.mobile.host.AndroidKeyStoreStandIn
import com.garsavan.mobile.host.JsPromise
import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PGAppKeyModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = PGAppKeyModule(BridgeReactContext(app))

  @Before
  fun installKeystore() = AndroidKeyStoreStandIn.install()

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()

  /**
   * Challenges go in as URL-safe base64 without padding or line breaks. For example, 32 bytes
   * encode to 43 characters.
   */
  private fun challenge(bytes: ByteArray) =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

  /**
   * The first entry of chain is the leaf certificate, in standard base64 with no line breaks.
   */
  private fun certificate(result: Map<String, Any?>) =
    CertificateFactory.getInstance("X.509").generateCertificate(
      ByteArrayInputStream(Base64.decode((result["chain"] as List<*>)[0] as String, Base64.NO_WRAP))) as X509Certificate

  /**
   * AndroidKeyStore has to be loaded with null before it can be queried.
   */
  private fun keystoreHas(alias: Any?) = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(alias as String)

  @Test
  fun generateKeyAttestsTheChallengeRetiresTheOldKeyAndDeletes() {
    // The bytes run 0, 7, 14 and so on up to index 31, whose 217 wraps to -39. The distinct values
    // make a swapped or cut challenge show up in the comparison.
    val nonce = ByteArray(32) { (it * 7).toByte() }
    val first = call { module.generateKey(challenge(nonce), it) }.map()
    assertTrue((first["alias"] as String).startsWith("pg-app-key-v1-"))
    assertEquals("unknown", first["securityLevel"])
    // getExtensionValue returns the DER OCTET STRING that wraps the KeyDescription sequence, so it
    // is unwrapped before the sequence is read. Element 4 of that sequence is the attestation
    // challenge.
    val extension = certificate(first).getExtensionValue(AndroidKeyStoreStandIn.ATTESTATION_OID)
    val description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(extension).octets)
    assertArrayEquals(nonce, ASN1OctetString.getInstance(description.getObjectAt(4)).octets)
    assertEquals(mapOf("alias" to first["alias"], "exists" to true), call { module.getKeyStatus(it) }.map())

    // A second generateKey makes a new alias and removes the first key from the keystore.
    val second = call { module.generateKey(challenge(nonce), it) }.map()
    assertFalse(keystoreHas(first["alias"]))
    assertTrue(keystoreHas(second["alias"]))

    assertEquals(true, call { module.deleteKey(it) }.result())
    // After deleteKey, the status has no alias and the key is gone from the keystore.
    assertEquals(mapOf("alias" to null, "exists" to false), call { module.getKeyStatus(it) }.map())
    assertFalse(keystoreHas(second["alias"]))
  }

  @Test
  fun badChallengesReject() {
    // Eight decoded bytes are too short, while the 16- and 32-byte challenges used elsewhere are
    // accepted. Text that does not decode falls under the general app_key_failed code, not
    // bad_challenge.
    assertEquals("bad_challenge", call { module.generateKey(challenge(ByteArray(8)), it) }.code)
    assertEquals("app_key_failed", call { module.generateKey("not base64!", it) }.code)
  }

  @Test
  fun stationKeyLeavesTheAppKeyAsItWas() {
    val appKey = call { module.generateKey(challenge(ByteArray(16)), it) }.map()
    val station = call { module.generateStationKey(challenge(ByteArray(16)), it) }.map()
    assertTrue((station["alias"] as String).startsWith("pg-station-key-v1-"))
    assertEquals(true, call { module.getStationKeyStatus(it) }.map()["exists"])

    call { module.deleteStationKey(it) }
    assertEquals(mapOf("alias" to null, "exists" to false), call { module.getStationKeyStatus(it) }.map())
    // Deleting the station key leaves the app key's alias and existence unchanged.
    assertEquals(mapOf("alias" to appKey["alias"], "exists" to true), call { module.getKeyStatus(it) }.map())
  }

  @Test
  fun signatureVerifiesWithTheChainsPublicKey() {
    val key = call { module.generateKey(challenge(ByteArray(16)), it) }.map()
    val payload = "ride 42".toByteArray()
    // The payload goes in as standard base64. The verifier expects a DER-encoded ECDSA signature
    // over SHA-256, so that is the format sign must return.
    val signature = call { module.sign(key["alias"] as String, Base64.encodeToString(payload, Base64.NO_WRAP), it) }.result()
    val verifier = Signature.getInstance("SHA256withECDSA").apply {
      initVerify(certificate(key).publicKey)
      update(payload)
    }
    assertTrue(verifier.verify(Base64.decode(signature as String, Base64.NO_WRAP)))
    // An alias with nothing in the keystore rejects with no_key.
    assertEquals("no_key", call { module.sign("pg-app-key-v1-unknown", "AA==", it) }.code)
  }

  @Test
  fun sha256OfTextAndOfAFileByPathFileUriAndContentUri() {
    // This is the SHA-256 of "abc" in lowercase hex. The same bytes are then read from a file in
    // three ways.
    val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
    assertEquals(abc, call { module.sha256Hex("abc", it) }.result())
    val file = File(app.cacheDir, "ticket.txt").apply { writeText("abc") }
    assertEquals(abc, call { module.sha256File(file.path, it) }.result())
    assertEquals(abc, call { module.sha256File(Uri.fromFile(file).toString(), it) }.result())
    val content = Uri.parse("content://com.garsavan.mobile.files/ticket.txt")
    // The shadow content resolver serves the file's stream for this content URI, so the content
    // branch reads through ContentResolver.
    shadowOf(app.contentResolver).registerInputStream(content, file.inputStream())
    assertEquals(abc, call { module.sha256File(content.toString(), it) }.result())
    // A path to a file that does not exist rejects with file_hash_failed.
    assertEquals("file_hash_failed", call { module.sha256File(File(app.cacheDir, "missing").path, it) }.code)
  }
}
