/*
 * Acts as the Fuel completion callback for an APK download. It resolves the plugin call with a
 * success flag and releases the call. If the HTTP status was 200, it then starts installing the
 * downloaded file.
 */
package com.belnelix.quick.plugin

import com.belnelix.quick.utils.AppInfoUtils
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

import java.io.File

class DownloadCompletion(
  private val ret: JSObject,
  private val call: PluginCall,
  private val plugin: OpenApiPlugin,
  private val appInfoUtils: AppInfoUtils,
  private val downloadFile: File
) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {

  override fun invoke(
    request: Request,
    response: Response,
    result: Result<ByteArray, FuelError>
  ) {
    // Only status 200 counts as success, and the result bytes are not examined.
    ret.put("success", response.statusCode == 200)
    call.resolve(ret)
    // Releasing ends the call that progress updates kept resolving, so no resolve should follow.
    plugin.bridge.releaseCall(call)

    if (response.statusCode == 200) {
      appInfoUtils.installApk(plugin.context, downloadFile.absolutePath)
    }
  }
}
