/*
 * Keeps one process-wide NetworkStatus, built from the application context, and reports whether
 * the active network has internet capability. The context-taking getInstance must run before the
 * no-argument one, which throws until then.
 */
package xyz.alvovik.sdk.wallet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkStatus private constructor(context: Context) {

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    companion object {

        private var INSTANCE: NetworkStatus? = null

        // NetworkStatusInitializer creates it at app start.
        fun getInstance(context: Context): NetworkStatus {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two racing first callers from both
                // constructing an instance. Only applicationContext is kept, so an Activity passed
                // in is not retained.
                INSTANCE ?: NetworkStatus(context.applicationContext).also { INSTANCE = it }
            }
        }

        fun getInstance(): NetworkStatus {
            return INSTANCE ?: throw IllegalStateException("NetworkStatus not initialized")
        }
    }

    fun isConnected(): Boolean {
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        // With no active network, or unknown capabilities, the ?. chain gives null, and == true
        // turns that into false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
