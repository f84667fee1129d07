/*
 * Runs as a test but behaves like a host app. It sets up a network with internet, runs the app
 * initializers and clears the cache. Then it registers the device and redeems two codes, printing
 * each credential with its base64 PNG QR code, and writes the first QR code to qr.png.
 */
package xyz.alvovik.sdk.wallet

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.Base64

// The example host app, run by `mvn -B test -Dtest=WalletExample`.
@RunWith(RobolectricTestRunner::class)
class WalletExample {

    @Test
    fun run() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability is added before registration, unlike in NetworkStatusTest, so
        // initializeDevice can reach the API on the first call.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        Robolectric.buildContentProvider(InitializationProvider::class.java).create() // app start
        // the stand-in keeps nothing between runs, so the app starts as a fresh install
        AlvovikApiStub.start()
        AlvovikCache.realm.writeBlocking { deleteAll() }

        println("initializeDevice: " + AlvovikWallet.initializeDevice())
        println("DID: " + NativeLib.getInstance().getFullDID())
        for (code in listOf("welcome-1", "welcome-2")) {
            // The base URL comes from NativeLib.apiURL(), not from the environment variable the
            // tests read.
            val credential = AlvovikWallet.redeem(NativeLib.getInstance().apiURL() + "/redeem/" + code)
            val qr = AlvovikWallet.qrEncodeAlvovikCredential(credential)
            println("credential $code: $credential\nQR code (base64 PNG): $qr")
            if (code == "welcome-1") File("qr.png").writeBytes(Base64.getDecoder().decode(qr)) // in target/
        }
    }
}
