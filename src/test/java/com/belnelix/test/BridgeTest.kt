/*
 * MainActivity is started before each test and torn down after it. Plugins are called the way
 * Capacitor's web layer does. send posts a JSON message to the WebView's androidBridge interface.
 * answers then pumps the bridge's task thread and the main looper, captures each newly evaluated
 * script and parses the window.Capacitor.fromNative(...) ones. It keeps those whose callbackId
 * matches. scripts accumulates for the whole test, so earlier answers stay visible to later
 * lookups.
 */
package com.belnelix.test

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.belnelix.quick.MainActivity
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver

/**
 * Starts MainActivity and calls plugins as the web layer does: a message to the bridge's
 * androidBridge interface; the answers are the scripts the bridge evaluates in the WebView.
 */
abstract class BridgeTest {
    /**
     * Kept so stopApp can drive the same activity through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    protected lateinit var activity: MainActivity
    protected val bridge: Bridge get() = activity.bridge
    /**
     * Looked up on each access from the interfaces the WebView shadow recorded; the cast fails if
     * androidBridge is something else.
     */
    protected val handler: MessageHandler
        get() = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler

    /** Every script evaluated in the WebView, in order. */
    protected val scripts = mutableListOf<String>()
    private var lastScript: String? = null
    /**
     * Ids count up from 100 per send, so they never clash with hand-made ids such as "login-1".
     */
    private var nextCallbackId = 100

    @Before
    fun startApp() {
        val app = RuntimeEnvironment.getApplication()
        // Binding for this action then fails instead of succeeding.
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        // utilcode initialises itself in its content provider, which Android creates as the app starts;
        // Robolectric creates a provider on its first use.
        ShadowContentResolver.getProvider(Uri.parse("content://${app.packageName}.utilcode.fileprovider"))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Android points java.io.tmpdir at the app's cache folder.
        System.setProperty("java.io.tmpdir", activity.cacheDir.absolutePath)
    }

    @After
    fun stopApp() {
        controller.pause().stop().destroy()
    }

    /** Sends a plugin call; returns its callbackId. */
    protected fun send(pluginId: String, method: String, options: String = "{}"): String {
        val callbackId = (nextCallbackId++).toString()
        val message = JSObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", method)
            .put("options", JSObject(options))
        handler.postMessage(message.toString())
        return callbackId
    }

    /** Runs the bridge's thread and the main looper until the call has answered [count] times. */
    protected fun answers(callbackId: String, count: Int = 1, timeoutMs: Long = 10_000): List<JSONObject> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            val got = scripts.filter { it.startsWith("window.Capacitor.fromNative(") }
                .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
                .filter { it.getString("callbackId") == callbackId }
            // On timeout, whatever was found is returned, possibly fewer than count; for example,
            // count 2 with one answer after 10 s gives a one-element list.
            if (got.size >= count || System.currentTimeMillis() > deadline) return got
            Thread.sleep(10)
        }
    }

    /** The one answer of a call. */
    protected fun call(pluginId: String, method: String, options: String = "{}"): JSONObject {
        // single() fails the test on zero answers or on more than one.
        return answers(send(pluginId, method, options)).single()
    }

    /** The last answer of a call that answers progress until its data carries "success". */
    protected fun finalAnswer(callbackId: String): JSONObject {
        var got = answers(callbackId)
        // Each pass waits for one more answer than already seen; progress answers 1 and 2 lack
        // success, and the third is returned if it has it.
        while (!got.last().data().has("success")) got = answers(callbackId, got.size + 1)
        return got.last().data()
    }

    protected fun pump() {
        // taskHandler is a private field of Bridge, read by reflection; idling its looper runs the
        // queued plugin work.
        val taskHandler = Bridge::class.java.getDeclaredField("taskHandler").apply { isAccessible = true }
        shadowOf((taskHandler.get(bridge) as Handler).looper).idle()
        val main = shadowOf(Looper.getMainLooper())
        // A script may have run while something else idled the main looper.
        record()
        // The shadow keeps only the last evaluated script, so recording after every single task
        // keeps two scripts from the same idle from collapsing into one.
        while (!main.isIdle) {
            main.runOneTask()
            record()
        }
    }

    private fun record() {
        val script = shadowOf(bridge.webView).lastEvaluatedJavascript
        // Comparing by reference records a repeated script text too, as long as it is a new
        // string.
        if (script != null && script !== lastScript) {
            lastScript = script
            scripts.add(script)
        }
    }

    protected fun JSONObject.data(): JSONObject = getJSONObject("data")
    protected fun JSONObject.errorMessage(): String = getJSONObject("error").getString("message")

    /** An HTTP server on loopback; [routes] answer each path with a status and a body. */
    protected class LocalServer(routes: Map<String, Pair<Int, ByteArray>>) : AutoCloseable {
        val requests = mutableListOf<Pair<HttpExchange, ByteArray>>()
        // Port 0 lets the system choose a free port; url reads it back from the server address.
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

        init {
            server.createContext("/") { exchange ->
                synchronized(requests) { requests.add(exchange to exchange.requestBody.readBytes()) }
                // The query string is ignored when matching a route; an unknown path gets 404 with
                // an empty body.
                val (status, body) = routes[exchange.requestURI.toString().substringBefore('?')] ?: (404 to ByteArray(0))
                // -1 means no body; otherwise the exact length is declared, which the upgrade test
                // reads back as totalBytes.
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
        }

        fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

        // stop(0) closes at once, without waiting for exchanges in progress.
        override fun close() = server.stop(0)
    }
}
