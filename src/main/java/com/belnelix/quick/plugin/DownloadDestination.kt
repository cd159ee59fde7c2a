/*
 * Acts as the Fuel destination callback, always directing the download to the file it was given.
 */
package com.belnelix.quick.plugin

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response

import java.io.File

class DownloadDestination(private val downloadFile: File) :
  (Response, Request) -> File {
  override fun invoke(response: Response, request: Request): File {
    return downloadFile
  }
}
