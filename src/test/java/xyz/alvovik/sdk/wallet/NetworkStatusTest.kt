/*
 * Checks that with no internet capability initializeDevice returns false, sends no request and
 * stores nothing. It then succeeds once the capability is added to the same capabilities object.
 * The app initializers run through InitializationProvider, so NetworkStatus exists as it would at
 * app start.
 */
package xyz.alvovik.sdk.wallet

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import io.realm.kotlin.ext.query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStatusTest {

    @Test
    fun staysOfflineWithoutInternet() {
        val api = AlvovikApiStub.start()
        AlvovikCache.realm.writeBlocking { deleteAll() }
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Registered before the provider starts. A new capabilities object lacks
        // NET_CAPABILITY_INTERNET.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // app start: androidx.startup runs the initializers of the manifest
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()

        assertFalse(AlvovikWallet.initializeDevice())
        assertEquals(0, api.requests)
        assertEquals(0L, AlvovikCache.realm.query<AlvovikCachedDocument>().count().find())

        // This changes the object already registered for the active network, so no second
        // setNetworkCapabilities is needed.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertTrue(AlvovikWallet.initializeDevice())
    }
}
