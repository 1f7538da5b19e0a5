/*
 * When an AsyncTimeout fires, closes the wrapped socket to end blocked reads or writes on it, and
 * supplies a SocketTimeoutException that keeps the original cause.
 */
package unnamed

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

class SocketTimeout(
  private val socket: Socket
) : AsyncTimeout() {

  override fun newTimeoutException(cause: IOException?): IOException {
    val ioe = SocketTimeoutException("timeout")
    if (cause != null) {
      ioe.initCause(cause)
    }
    return ioe
  }

  override fun timedOut() {
    try {
      socket.close()
    } catch (e: Exception) {
      Platform.get().log(
        Level.WARNING, "Failed to close timed out socket $socket", e)
    } catch (e: AssertionError) {
      // An AssertionError matching isAndroidGetsocknameError is only logged; any other
      // AssertionError is rethrown.
      if (e.isAndroidGetsocknameError) {
        Platform.get().log(
          Level.WARNING, "Failed to close timed out socket $socket", e)
      } else {
        throw e
      }
    }
  }
}
