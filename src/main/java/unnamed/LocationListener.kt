/*
 * Callbacks for a country lookup: the detected code, or its failure.
 */
package unnamed

interface LocationListener {
    fun onCountryDetected(countryCode: String)
    fun onCountryFailed()
}
