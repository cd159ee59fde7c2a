package com.belnelix.quick.extensions

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object AnyExtensions {
  fun Any.toJson(): String {
    return Json.encodeToString(this)
  }
}
