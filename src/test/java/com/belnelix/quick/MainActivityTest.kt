/*
 * Checks that the app's activity starts the bridge with each listed plugin and installs the image
 * plugin's WebView client. It also checks that back first walks the WebView history and then
 * finishes the activity.
 */
package com.belnelix.quick

import com.belnelix.plugins.image.BelnelixImagePlugin
import com.belnelix.test.BridgeTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : BridgeTest() {

    @Test
    fun startsTheBridgeWithAllPluginsAndBackGoesBackOrFinishes() {
        for (name in listOf("OpenApi", "StatusBar", "BelnelixImage", "Clipboard", "Haptics", "Storage", "Browser")) {
            assertNotNull(name, bridge.getPlugin(name))
            println("plugin: $name")
        }
        val client = shadowOf(bridge.webView).webViewClient
        println("WebView client: ${client.javaClass.name}")
        assertTrue(client is BelnelixImagePlugin.CustomWebViewClient)

        // With two history entries, one back press goes back inside the WebView. With nothing left
        // to go back to, the next press finishes the activity.
        shadowOf(bridge.webView).pushEntryToHistory("http://localhost/a")
        shadowOf(bridge.webView).pushEntryToHistory("http://localhost/b")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertFalse(bridge.webView.canGoBack())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
