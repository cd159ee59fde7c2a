/*
 * Reports download progress by resolving the same plugin call again with each update, reusing one
 * shared result object.
 */
package com.belnelix.quick.plugin

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

class DownloadProgressListener(
  private val ret: JSObject,
  private val call: PluginCall,
) : (Long, Long) -> Unit {

  override fun invoke(read: Long, total: Long) {
    ret.put("readBytes", read)
    ret.put("totalBytes", total)
    call.resolve(ret)
  }
}
