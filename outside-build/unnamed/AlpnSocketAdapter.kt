/*
 * On Android API 29 and later, configures ALPN (application-layer protocol negotiation) for TLS
 * sockets through the platform SSLSockets class and SSLParameters. buildAdapter returns an
 * instance only when isAvailable holds and null otherwise. configureProtocols turns on session
 * tickets and writes the ALPN names from Platform.alpnProtocolNames into the socket parameters.
 * After the handshake, selectedProtocol reads back the protocol that was negotiated.
 */
package unnamed

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLSocket
import okhttp3.Protocol

@SuppressLint("NewApi")
class AlpnSocketAdapter : SocketAdapter {
    companion object {
        fun buildAdapter(): SocketAdapter? {
            return if (isAvailable()) {
                AlpnSocketAdapter()
            } else {
                null
            }
        }

        fun isAvailable(): Boolean {
            return Platform.isAndroid && Build.VERSION.SDK_INT >= 29
        }
    }

    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return SSLSockets.isSupportedSocket(sslSocket)
    }

    @SuppressLint("NewApi")
    override fun selectedProtocol(sslSocket: SSLSocket): String? =
        sslSocket.getApplicationProtocol().takeIf { !it.isNullOrEmpty() }

    @SuppressLint("NewApi")
    override fun configureProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        try {
            SSLSockets.setUseSessionTickets(sslSocket, true)
            val sslParameters = sslSocket.sslParameters
            sslParameters.applicationProtocols= Platform.alpnProtocolNames(protocols).toTypedArray()
            sslSocket.sslParameters = sslParameters
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the platform calls is wrapped as an IOException, so
            // callers handle it like any other socket I/O failure.
            throw IOException("Android internal error", e)
        }
    }

    override val isSupported: Boolean get() = isAvailable()
}
