/*
 * Decodes JSON text into any serializable type through one shared parser.
 */
package com.belnelix.plugins.image.utils

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

object JsonUtil {
    // Plugin call data carries keys that the data classes don't declare.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Malformed text or a missing required field throws a serialization exception.
     */
    fun <T> decode(deserializer: DeserializationStrategy<T>, text: String): T {
        return json.decodeFromString(deserializer, text)
    }
}
