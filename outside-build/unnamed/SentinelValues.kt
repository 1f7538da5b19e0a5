package unnamed

// Marker values that stand in for a missing or not yet set value.
internal object SentinelValues {

    /**
     * Separate instances that no real value, including null, can equal.
     */
    internal val NULL = Sentinel("NULL")

    internal val UNINITIALIZED = Sentinel("UNINITIALIZED")

    internal val DONE = Sentinel("DONE")
}
