package xyz.alvovik.sdk.wallet

import android.content.Context
import androidx.startup.Initializer

// Sets up the NetworkStatus singleton with the application context through androidx.startup.
class NetworkStatusInitializer : Initializer<NetworkStatus> {
    /**
     * Registered startup initializers run at app start. With no dependencies, this needs no other
     * initializer to run first.
     */
    override fun create(context: Context): NetworkStatus {
        return NetworkStatus.getInstance(context)
    }
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
