/*
 * Hosts the Capacitor web app and registers its native plugins. On start it opens the
 * SharedPreferences file named in the plugin configuration and reads the "agree-agreement" key. It
 * also watches that key for changes. The back button steps back through web view history before it
 * closes the activity.
 */
package com.belnelix.quick

import android.os.Bundle

import com.capacitorjs.plugins.browser.BrowserPlugin
import com.capacitorjs.plugins.clipboard.ClipboardPlugin
import com.capacitorjs.plugins.haptics.HapticsPlugin
import com.capacitorjs.plugins.statusbar.StatusBarPlugin
import com.capacitorjs.plugins.storage.StoragePlugin
import com.belnelix.plugins.image.BelnelixImagePlugin
import com.belnelix.quick.plugin.OpenApiPlugin
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    registerPlugin(OpenApiPlugin::class.java)
    registerPlugin(StatusBarPlugin::class.java)
    registerPlugin(BelnelixImagePlugin::class.java)
    registerPlugin(ClipboardPlugin::class.java)
    registerPlugin(HapticsPlugin::class.java)
    registerPlugin(StoragePlugin::class.java)
    registerPlugin(BrowserPlugin::class.java)
  }

  override fun onStart() {
    super.onStart()

    // The configFileName entry under StorageConfig names the preferences file, with
    // "CapacitorStorage" used when the entry is unset.
    val storageConfigName = bridge.config
      .getPluginConfiguration("StorageConfig")
      .getString("configFileName", "CapacitorStorage")

    val sp = getSharedPreferences(storageConfigName, MODE_PRIVATE)
    sp.registerOnSharedPreferenceChangeListener { sharedPreferences, key ->
      if (key != null && "agree-agreement" == key) {
        val value = sharedPreferences.getString(key, "false") ?: return@registerOnSharedPreferenceChangeListener
        // toBooleanStrictOrNull accepts only exactly "true" or "false", and any other stored text
        // returns early.
        value.toBooleanStrictOrNull() ?: return@registerOnSharedPreferenceChangeListener
      }
    }

    // Try and get a value from storage.
    val value = sp.getString("agree-agreement", "false") ?: return
    value.toBooleanStrictOrNull() ?: return
  }

  /**
   * The back button pops web history first, and the activity finishes only when there is nothing
   * left to go back to.
   */
  override fun onBackPressed() {
    if (this.bridge.webView.canGoBack()) {
      this.bridge.webView.goBack()
    } else {
      this.finish()
    }
  }

}
