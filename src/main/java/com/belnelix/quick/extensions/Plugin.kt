/*
 * Adds helpers for plugin calls: a required string option that throws when absent, and text parsed
 * into a JSObject.
 */
package com.belnelix.quick.extensions

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

object Plugin {
  fun PluginCall.getStringOrError(key: String): String {
    return getString(key) ?: throw IllegalArgumentException("$key is null")
  }

  fun String.toJsObject(): JSObject {
    return JSObject(this)
  }
}
