/*
 * Adds a toJson extension that encodes any value to JSON with kotlinx.serialization.
 */
package com.belnelix.quick.extensions

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object AnyExtensions {
  fun Any.toJson(): String {
    // The serializer of the runtime class: the static type Any has none.
    return Json.encodeToString(serializer(this::class.java), this)
  }
}
