package unnamed

/** The null checks the Java files run on parameters and on values from platform calls. */
object NullChecks {
    @JvmStatic
    fun checkNotNullParameter(value: Any?, name: String) {
        if (value == null) throw NullPointerException("Parameter specified as non-null is null: $name")
    }

    @JvmStatic
    fun checkNotNullExpressionValue(value: Any?, expression: String) {
        if (value == null) throw NullPointerException("$expression must not be null")
    }
}
