package unnamed

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Address

/**
 * A connection route: an [address] reached through a [proxy] at a [socketAddress].
 */
class Route(
  val address: Address,
  val proxy: Proxy,
  val socketAddress: InetSocketAddress
) {
  /** Returns true if the address has an SSL socket factory and the proxy is an HTTP proxy.  */
  fun requiresTunnel() = address.sslSocketFactory != null && proxy.type() === Proxy.Type.HTTP

  /**
   * Routes are equal only when address, proxy and socket address all match. toString shows only
   * the socket address.
   */
  override fun equals(other: Any?): Boolean {
    return other is Route &&
        other.address == address &&
        other.proxy == proxy &&
        other.socketAddress == socketAddress
  }

  override fun hashCode(): Int {
    // Hashes the same three fields that equals compares, so equal routes get equal hashes.
    var result = 17
    result = 31 * result + address.hashCode()
    result = 31 * result + proxy.hashCode()
    result = 31 * result + socketAddress.hashCode()
    return result
  }

  override fun toString(): String = "Route{$socketAddress}"
}
