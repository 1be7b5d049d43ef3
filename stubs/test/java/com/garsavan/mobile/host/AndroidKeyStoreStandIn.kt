// Stand-in for the Android Keystore (the phone's secure hardware, a device): a JCA provider named
// "AndroidKeyStore" that makes real keys with the JDK from the app's KeyGenParameterSpec and keeps
// them in memory, one table shared by every KeyStore instance. Each key pair gets a chain of one
// self-signed certificate (built with BouncyCastle) carrying the attestation challenge in the key
// attestation extension. No StrongBox and no KeyInfo. Installed by the tests and the start example,
// never by the app's main code.
package com.garsavan.mobile.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object AndroidKeyStoreStandIn {
  /** The key attestation extension of an Android Keystore certificate. */
  const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

  private class Entry(val key: Key, val chain: Array<Certificate>?, val created: Date = Date())

  /**
   * Keys live only in this JVM's memory and are gone when it ends; the Android Keystore keeps them
   * across app restarts.
   */
  private val entries: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())

  fun install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInProvider())
  }

  class StandInProvider : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
      put("KeyStore.AndroidKeyStore", StoreSpi::class.java.name)
      put("KeyPairGenerator.RSA", PairGeneratorSpi.Rsa::class.java.name)
      put("KeyPairGenerator.EC", PairGeneratorSpi.Ec::class.java.name)
      put("KeyGenerator.AES", AesGeneratorSpi::class.java.name)
    }
  }

  class StoreSpi : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    /**
     * Returns the JDK key itself, so getEncoded gives its bytes; Android Keystore private and
     * secret keys give null there.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(synchronized(entries) { entries.keys.toList() })
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    /**
     * Importing keys throws here; the Android Keystore accepts private and secret keys through
     * setEntry with KeyProtection.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are made inside the keystore")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are made inside the keystore")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
  }

  abstract class PairGeneratorSpi(private val algorithm: String) : KeyPairGeneratorSpi() {
    class Rsa : PairGeneratorSpi("RSA")
    class Ec : PairGeneratorSpi("EC")

    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("the Android Keystore needs a KeyGenParameterSpec")

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      val generator = KeyPairGenerator.getInstance(algorithm, jdkProvider("KeyPairGenerator", algorithm))
      val params = spec.algorithmParameterSpec
      when {
        params != null -> generator.initialize(params)
        spec.keySize > 0 -> generator.initialize(spec.keySize)
        algorithm == "EC" -> generator.initialize(ECGenParameterSpec("secp256r1"))
        else -> generator.initialize(RSA_DEFAULT)
      }
      val pair = generator.generateKeyPair()
      // The spec's purposes, paddings, digests and user-authentication rules are neither kept nor
      // enforced, so the key works for any use at any time; an Android Keystore key refuses uses
      // outside them.
      entries[spec.keystoreAlias] = Entry(pair.private, arrayOf(certificate(pair, spec.attestationChallenge)))
      return pair
    }

    private fun certificate(pair: KeyPair, challenge: ByteArray?): Certificate {
      // Subject, serial and validity are fixed, where the Android Keystore takes them from the
      // spec's certificate settings.
      val name = X500Name("CN=Android Keystore Key")
      val now = System.currentTimeMillis()
      val builder = JcaX509v3CertificateBuilder(
        name, BigInteger.ONE, Date(now - DAY), Date(now + 3650 * DAY), name, pair.public)
      if (challenge != null) {
        // KeyDescription: versions and security levels (software), the challenge, an empty unique id
        // and two empty authorization lists.
        val description = arrayOf<ASN1Encodable>(
          ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
          DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence())
        builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, DERSequence(description))
      }
      val signer = JcaContentSignerBuilder(if (algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA")
        .build(pair.private)
      return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
  }

  class AesGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialized" }
      val generator = KeyGenerator.getInstance("AES", jdkProvider("KeyGenerator", "AES"))
      // An unset size gives 256 bits; the Android Keystore's AES default is 128.
      generator.init(if (spec.keySize > 0) spec.keySize else 256)
      val key = generator.generateKey()
      entries[spec.keystoreAlias] = Entry(key, null)
      return key
    }
  }

  /** The JDK's own provider of a service, never this one. */
  private fun jdkProvider(type: String, algorithm: String): Provider =
    Security.getProviders("$type.$algorithm").first { it.name != "AndroidKeyStore" }

  private const val DAY = 86_400_000L
  private const val RSA_DEFAULT = 2048
}
