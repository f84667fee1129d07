/*
 * Robolectric tests of AlvovikWallet and NativeLib against AlvovikApiStub. They cover device
 * registration, a second start served from the realm cache, code redemption, QR encoding checked
 * by decoding the image back, and JSON property lookup. Each test begins with an emptied realm.
 * Network traffic is detected by comparing api.requests before and after a call.
 */
package xyz.alvovik.sdk.wallet

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.realm.kotlin.ext.query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

// Each test class runs in a JVM of its own, as an app process; NetworkStatus is never created here.
@RunWith(RobolectricTestRunner::class)
class AlvovikWalletTest {

    /**
     * Touching the object runs its init, which binds the HTTP server before any test calls the
     * API.
     */
    private val api = AlvovikApiStub.start()
    private val lib = NativeLib.getInstance()
    /**
     * An unset ALVOVIK_API_URL makes this "null/redeem/", because Kotlin string concatenation
     * prints null.
     */
    private val redeemURL = System.getenv("ALVOVIK_API_URL") + "/redeem/"

    /**
     * A set of docIds, so the comparisons ignore order and duplicates.
     */
    private fun storedIds() = AlvovikCache.realm.query<AlvovikCachedDocument>().find().map { it.docId }.toSet()

    @Before
    fun freshInstall() {
        // Called before every test so each sees a first start. It is also called mid-test to act
        // as a different device.
        AlvovikCache.realm.writeBlocking { deleteAll() }
    }

    @Test
    fun registersDevice() {
        assertTrue(AlvovikWallet.initializeDevice())
        assertEquals(setOf("device-key", "did-document"), storedIds())
        assertTrue(lib.getFullDID().startsWith("did:alvovik:"))
        // The DID must also appear in the native debug status text.
        assertTrue(lib.debugCGoStatus().contains(lib.getFullDID()))
    }

    @Test
    fun startsAgainFromCache() {
        AlvovikWallet.initializeDevice()
        val did = lib.getFullDID()
        val requests = api.requests
        assertTrue(AlvovikWallet.initializeDevice())
        assertEquals(requests, api.requests)
        assertEquals(did, lib.getFullDID())
    }

    @Test
    fun redeemsCode() {
        AlvovikWallet.initializeDevice()
        val credential = AlvovikWallet.redeem(redeemURL + "redeem-1")
        // The credential is header.payload.signature. Index 1 is the base64url payload JSON, whose
        // sub must equal this device's DID.
        val payload = String(Base64.getUrlDecoder().decode(credential.split(".")[1]))
        assertEquals(lib.getFullDID(), lib.extractJSONProperty(payload, "sub"))
        // a second redeem of one code is refused by the API
        assertThrows(Exception::class.java) { AlvovikWallet.redeem(redeemURL + "redeem-1") }
        assertThrows(IllegalArgumentException::class.java) { AlvovikWallet.redeem("") }
        lib.initCGoCache()
        // After initCGoCache, even a code never redeemed is expected to fail.
        assertThrows(Exception::class.java) { AlvovikWallet.redeem(redeemURL + "redeem-2") }
    }

    @Test
    fun showsCredentialAsQRCode() {
        AlvovikWallet.initializeDevice()
        val credential = AlvovikWallet.redeem(redeemURL + "qr-1")
        // The result is a base64 PNG. ZXing reading it must give back the exact credential text.
        val png = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(AlvovikWallet.qrEncodeAlvovikCredential(credential))))
        val source = RGBLuminanceSource(png.width, png.height, png.getRGB(0, 0, png.width, png.height, null, 0, png.width))
        assertEquals(credential, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        // Replaces exactly one character, at index 20, always with a different one, so the signed
        // content no longer matches.
        val altered = credential.substring(0, 20) + (if (credential[20] == 'A') 'B' else 'A') + credential.substring(21)
        assertThrows(IllegalArgumentException::class.java) { AlvovikWallet.qrEncodeAlvovikCredential(altered) }
        // a credential of another device is refused too
        freshInstall()
        AlvovikWallet.initializeDevice()
        // After the wipe and re-registration the DID differs, so the earlier credential must fail
        // validation.
        assertFalse(lib.isCredentialValid(credential))
        assertFalse(lib.isCredentialValid("not.a.credential"))
    }

    @Test
    fun readsJSONProperties() {
        // Expects the top-level "b", not the nested "x". A missing key and non-JSON input both
        // give an empty string, and a non-ASCII value comes back unchanged.
        assertEquals("b", lib.extractJSONProperty("""{"a":"b","c":{"a":"x"}}""", "a"))
        assertEquals("", lib.extractJSONProperty("""{"a":"b"}""", "z"))
        assertEquals("", lib.extractJSONProperty("not json", "a"))
        assertEquals("😀", lib.extractJSONProperty("""{"a":"😀"}""", "a"))
    }
}
