package unnamed

/** Compares two `Int` values as unsigned `Int`s. */
fun compareUnsignedInts(v1: Int, v2: Int): Int {
        // Flipping the sign bit maps unsigned order onto signed order: 0 becomes MIN_VALUE and -1
        // becomes MAX_VALUE.
        return (v1 xor Int.MIN_VALUE).compareTo(v2 xor Int.MIN_VALUE)
}

/** Compares two `Long` values as unsigned `Long`s. */
fun compareUnsignedLongs(v1: Long, v2: Long): Int {
        return (v1 xor Long.MIN_VALUE).compareTo(v2 xor Long.MIN_VALUE)
}

/** Returns a decimal string representation of the given `Long` value, interpreted as unsigned `Long` number. */
fun unsignedLongToString(v: Long): String {
        return unsignedLongToString(v, 10)
}

/** Returns a string representation of the given `Long` value, interpreted as unsigned `Long` number, in the radix [base]. */
fun unsignedLongToString(v: Long, base: Int): String {
        // Non-negative values print the same whether read as signed or unsigned.
        if (v >= 0)
                return v.toString(base)

        @Suppress("SpellCheckingInspection")
        var quotient = (v ushr 1) / base shl 1
        var rem = v - quotient * base // rem in [0, 2*base)
        if (rem >= base) {
                rem -= base
                quotient += 1
        }
        return quotient.toString(base) + rem.toString(base)
}
