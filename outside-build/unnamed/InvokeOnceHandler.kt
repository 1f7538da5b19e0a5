package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/** Passes the cause on to [handler] the first time only. */
internal class InvokeOnceHandler(
  private val handler: (Throwable?) -> Unit
) : AbstractCommonBase() {
  @Volatile
  private var _invoked = 0

  override fun invoke(cause: Throwable?) {
    // compareAndSet from 0 to 1 lets only the first caller on any thread run handler. Later calls
    // do nothing.
    if (INVOKED_UPDATER.compareAndSet(this, 0, 1)) handler.invoke(cause)
  }

  companion object {
    val INVOKED_UPDATER =
      AtomicIntegerFieldUpdater.newUpdater(InvokeOnceHandler::class.java, "_invoked")
  }
}
