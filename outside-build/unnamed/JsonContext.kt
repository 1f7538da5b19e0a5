package unnamed

import kotlinx.serialization.json.JsonElement

/**
 * Gives access to the backing [Json] instance and the current JSON element.
 */
public interface JsonContext : Encoder, Decoder {
    public val json: Json

    public val jsonElement: JsonElement
}
