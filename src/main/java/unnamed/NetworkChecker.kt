/*
 * Reports through ConnectivityManager whether the device has an active, connected network.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager

class NetworkChecker {
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which counts as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    companion object {
        val instance = NetworkChecker()
    }
}
