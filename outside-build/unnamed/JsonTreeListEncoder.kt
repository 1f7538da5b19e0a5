/*
 * Encodes a list into a JsonArray: each element's index becomes its key, and putElement parses
 * that key back into a position in elements.
 */
package unnamed

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.internal.AbstractJsonTreeEncoder

class JsonTreeListEncoder(json: Json, nodeConsumer: (JsonElement) -> Unit) :
    AbstractJsonTreeEncoder(json, nodeConsumer) {

    val elements: ArrayList<JsonElement> = ArrayList()

    override fun getElementName(descriptor: SerialDescriptor, index: Int): String {
        return index.toString()
    }

    override fun getCurrent(): JsonElement = JsonArray(elements)

    override fun putElement(key: String, element: JsonElement) {
        // ArrayList.add(index, ...) throws IndexOutOfBoundsException when the parsed index is
        // above the current size.
        elements.add(key.toInt(), element)
    }
}
