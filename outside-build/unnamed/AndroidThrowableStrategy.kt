/*
 * Attaches a suppressed exception with the platform's Throwable.addSuppressed when the detected
 * Android SDK level is at least 19, or when no level is found. Below that level it uses the
 * default strategy. The level is read once, lazily, through a holder object.
 */
package unnamed

internal open class AndroidThrowableStrategy : DefaultThrowableStrategy() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private object SdkVersionHolder {
        // null if we're running on a JVM, which means recent SDK
        val sdkVersion: Int? = try {
            val field = Class.forName("android.os.Build\$VERSION").getField("SDK_INT")
            val value = field.get(null)
            (value as? Int)
        } catch (exception: Throwable) {
            null
        }?.takeIf { it > 0 }
    }

    private fun isSdkAtLeast(targetVersion: Int): Boolean =
        SdkVersionHolder.sdkVersion == null || SdkVersionHolder.sdkVersion >= targetVersion
}
