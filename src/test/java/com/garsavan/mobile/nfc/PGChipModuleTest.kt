/*
 * These tests check PGChipModule's crypto helpers, whose byte arrays cross the bridge as lists of
 * numbers from 0 to 255. Inputs are written as hex and turned into such lists, and results are
 * turned back into hex. The expected values come from the ICAO worked example.
 */
package com.garsavan.mobile.nfc

import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.garsavan.mobile.host.JsPromise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PGChipModuleTest {
    private val module = PGChipModule(BridgeReactContext(RuntimeEnvironment.getApplication()))

    /**
     * "616263" becomes [97, 98, 99].
     */
    private fun bytes(hex: String) = JavaOnlyArray.from(hex.chunked(2).map { it.toInt(16) })

    /**
     * Each number in the result list becomes two lowercase hex digits.
     */
    private fun hex(promise: JsPromise) =
        (promise.await().result() as List<*>).joinToString("") { "%02x".format((it as Number).toInt()) }

    /**
     * Unlike the other test classes, this call does not wait, so each caller awaits the promise
     * itself.
     */
    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block)

    // ICAO 9303 part 11, appendix D.3: the terminal's BAC mutual-authentication cryptogram.
    private val kEnc = "ab94fdecf2674fdfb9b391f85d7f76f2"
    private val kMac = "7962d9ece03d1acd4c76089dce131543"
    private val s = "781723860c06c2264608f919887022120b795240cb7049b01c19b33e32804f0b"
    private val eIfd = "72c29c2371cc9bdb65b779b8e8d37b29ecc154aa56a8799fae2f498f76ed92f2"

    @Test
    fun sha1OfAbc() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(call { module.sha1(bytes("616263"), it) }))
    }

    @Test
    fun des3EncryptsTheWorkedExampleAndDecryptsItBack() {
        // The 32-byte S encrypts to 32 bytes, so no padding is added, and decrypting gives S back.
        assertEquals(eIfd, hex(call { module.des3Encrypt(bytes(kEnc), bytes(s), it) }))
        assertEquals(s, hex(call { module.des3Decrypt(bytes(kEnc), bytes(eIfd), it) }))
    }

    @Test
    fun retailMacOfTheWorkedExample() {
        // The retail MAC is 8 bytes long, so it reads as 16 hex digits.
        assertEquals("5f1448eea8ad90a7", hex(call { module.des3Mac(bytes(kMac), bytes(eIfd), it) }))
    }

    @Test
    fun randomBytesOfTheGivenLength() {
        assertEquals(32, (call { module.randomBytes(32, it) }.await().result() as List<*>).size)
    }

    @Test
    fun badInputRejectsWithTheMethodsCode() {
        // A 2-byte key is rejected, and so is a 4-byte ciphertext, which is not a whole 8-byte DES
        // block. Each method rejects with its own code.
        assertEquals("DES3_ENC_ERROR", call { module.des3Encrypt(bytes("0011"), bytes(s), it) }.await().code)
        assertEquals("DES3_DEC_ERROR", call { module.des3Decrypt(bytes(kEnc), bytes("00112233"), it) }.await().code)
        assertEquals("DES3_MAC_ERROR", call { module.des3Mac(bytes("0011"), bytes(s), it) }.await().code)
    }
}
