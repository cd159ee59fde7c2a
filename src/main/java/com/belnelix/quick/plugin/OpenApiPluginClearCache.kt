/*
 * Deletes WebView web storage on the main thread. When asked, it also clears the cache, form data,
 * SSL choices, history and the plugin's preferences, then reloads the local app URL.
 */
package com.belnelix.quick.plugin

import android.webkit.WebStorage

import com.getcapacitor.PluginCall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OpenApiPlugin.clearCacheAndResolve(call: PluginCall, includeCached: Boolean) {
  withContext(Dispatchers.Main) {
    WebStorage.getInstance().deleteAllData()

    if (includeCached) {
      bridge.webView.clearCache(true)
      bridge.webView.clearFormData()
      bridge.webView.clearSslPreferences()
      bridge.webView.clearHistory()

      val editor = sp.edit()
      editor.clear()
      editor.apply()

      // The reload restarts the page without the state that was just removed.
      bridge.webView.loadUrl(bridge.localUrl)
    }
  }
  // The call resolves only after withContext returns, so all main-thread clearing has finished.
  call.resolve()
}
