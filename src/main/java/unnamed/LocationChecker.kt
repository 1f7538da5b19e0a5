package unnamed

import android.os.Handler
import android.os.Looper

/**
 * Finds the device's country (ISO code) from its public IP through IpClient, off the main thread,
 * and reports it to the listener on the main thread.
 */
class LocationChecker(private val listener: LocationListener) {
    fun check() {
        Thread {
            val countryCode = try {
                IpClient.instance.getApi().fetchIp().execute().body()?.get("cc")?.asString
            } catch (e: Exception) {
                Logger.logError(e)
                null
            }
            Handler(Looper.getMainLooper()).post {
                if (countryCode.isNullOrEmpty()) {
                    listener.onCountryFailed()
                } else {
                    listener.onCountryDetected(countryCode)
                }
            }
        }.start()
    }
}
