/*
 * Encoder contract that exposes its JsonConfig and writes whole JsonElement values, possibly
 * throwing IOException.
 */
package unnamed

import java.io.IOException
import kotlinx.serialization.json.JsonElement

internal interface JsonSink: StructuredEncoder, JsonEncoderBridge {
    val config: JsonConfig
    /**
     * Writes the given JSON element.
     */
    @Throws(IOException::class)
    fun writeJsonElement(element: JsonElement)
}
