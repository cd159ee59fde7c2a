/*
 * These Robolectric tests drive the OpenApi plugin the way the web layer does, through
 * BridgeTest's send, call and answers. Each test then checks the plugin's answer and its side
 * effects: intents the activity started, the clipboard, shared preferences, cache files, and calls
 * recorded on the WebView shadow. LocalServer serves the APK and thumbnail downloads over
 * loopback. WeChat responses are faked by sending an intent to the app's entry activities. That
 * intent resolves a call saved on the bridge beforehand, so bridge.saveCall must come before
 * answerAsWechat.
 */
package com.belnelix.quick.plugin

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.belnelix.quick.wxapi.WXEntryActivity
import com.belnelix.quick.wxapi.WXPayEntryActivity
import com.belnelix.test.BridgeTest
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenApiPluginTest : BridgeTest() {

    @Test
    fun systemShareOpensTheChooserWithTheText() {
        // systemShare answers once with success; the chooser it started is then the next activity
        // the activity's shadow recorded.
        assertTrue(call("OpenApi", "systemShare", """{"url":"https://example.org/a"}""").getBoolean("success"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent in EXTRA_INTENT; the !! fails the test if that
        // extra is absent.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.org/a", send.getStringExtra(Intent.EXTRA_TEXT))

        // A url of only spaces is expected to be rejected like a missing one.
        assertEquals("url is null", call("OpenApi", "systemShare", """{"url":"  "}""").errorMessage())
    }

    @Test
    fun clipDataPutsTheTextOnTheClipboard() {
        assertTrue(call("OpenApi", "clipData", """{"text":"hello"}""").getBoolean("success"))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // An empty text is rejected with its own message and leaves the success path untouched.
        assertEquals("text is null", call("OpenApi", "clipData", """{"text":""}""").errorMessage())
    }

    @Test
    fun setUserThenGetUserGivesTheUserBack() {
        // Robolectric resets shared preferences between tests, so before any setUser the answer
        // has no data key at all.
        assertFalse(call("OpenApi", "getUser").has("data"))

        call("OpenApi", "setUser", """{"id":7,"name":"Ann"}""")
        val user = call("OpenApi", "getUser").data()
        assertEquals(7, user.getInt("id"))
        assertEquals("Ann", user.getString("name"))
        // The user is expected to be persisted as JSON under the key "user" in the
        // "CapacitorStorage" preferences file.
        val stored = activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("user", null)
        assertEquals("Ann", JSObject(stored).getString("name"))
    }

    @Test
    fun getCacheSizeCountsTheFilesInTheCacheFolder() {
        // Emptying the folder first makes the sum exact: 100 bytes in a.bin plus 250 in sub/b.bin
        // gives 350, so the size is a byte total that includes subfolders.
        activity.cacheDir.deleteRecursively()
        File(activity.cacheDir, "sub").mkdirs()
        File(activity.cacheDir, "a.bin").writeBytes(ByteArray(100))
        File(activity.cacheDir, "sub/b.bin").writeBytes(ByteArray(250))

        assertEquals(350, call("OpenApi", "getCacheSize").data().getLong("cacheSizeByte"))
    }

    @Test
    fun clearCacheEmptiesTheCacheAndWithWebCachesResetsTheWebView() {
        File(activity.cacheDir, "a.bin").writeBytes(ByteArray(10))
        // With withWebCaches false, only the cache files are expected to go.
        assertTrue(call("OpenApi", "clearCache", """{"withWebCaches":false}""").getBoolean("success"))
        assertFalse(File(activity.cacheDir, "a.bin").exists())

        // A stored user lets the test show, at the end, that clearing with web caches also drops
        // the user.
        call("OpenApi", "setUser", """{"id":1}""")
        assertTrue(call("OpenApi", "clearCache", """{"withWebCaches":true}""").getBoolean("success"))
        val webView = shadowOf(bridge.webView)
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearFormDataCalled() && webView.wasClearHistoryCalled())
        // After clearing, the WebView is expected to load the bridge's localUrl rather than
        // reload.
        assertEquals(bridge.localUrl, webView.lastLoadedUrl)
        assertFalse(call("OpenApi", "getUser").has("data"))
    }

    @Test
    fun cleanerCacheClearsTheWebViewAndReloads() {
        assertTrue(call("OpenApi", "cleanerCache").getBoolean("success"))
        val webView = shadowOf(bridge.webView)
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearFormDataCalled() && webView.wasClearHistoryCalled())
        // Unlike clearCache, cleanerCache reloads the page exactly once.
        assertEquals(1, webView.reloadInvocations)
    }

    @Test
    fun upgradeAppDownloadsTheApkAndOpensTheInstaller() {
        // toByte wraps, so the body repeats 0..255; a truncated or reordered copy fails
        // assertArrayEquals.
        val apk = ByteArray(20_000) { it.toByte() }
        LocalServer(mapOf("/app.apk" to (200 to apk))).use { server ->
            val id = send("OpenApi", "upgradeApp", """{"downloadUrl":"${server.url("/app.apk")}"}""")
            assertTrue(finalAnswer(id).getBoolean("success"))

            // The first answer is a progress report; totalBytes is 20,000 because LocalServer
            // sends the body length as Content-Length.
            val progress = answers(id).first().data()
            assertEquals(20_000, progress.getLong("totalBytes"))
            assertTrue(progress.getLong("readBytes") > 0)

            // The call resolves, then the installer is opened on the download's thread.
            val deadline = System.currentTimeMillis() + 10_000
            // nextStartedActivity consumes the intent, so the loop polls for up to 10 s; if none
            // arrives, install stays null and the !! below fails.
            var install = shadowOf(activity).nextStartedActivity
            while (install == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                install = shadowOf(activity).nextStartedActivity
            }
            assertEquals(Intent.ACTION_VIEW, install!!.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The installer gets a content URI whose authority is the app's package name.
            assertEquals("content", install.data!!.scheme)
            assertEquals("com.belnelix.quick", install.data!!.authority)
            // Reading back through the content resolver shows that the provider serves the
            // downloaded bytes unchanged.
            val served = activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
            assertArrayEquals(apk, served)
        }
    }

    @Test
    fun umengCallsResolveAndAnEventNeedsItsId() {
        assertTrue(call("OpenApi", "ymPageStart", """{"page":"home"}""").getBoolean("success"))
        assertTrue(call("OpenApi", "ymPageEnd", """{"page":"home"}""").getBoolean("success"))
        assertTrue(call("OpenApi", "ymEvent", """{"eventId":"buy","label":"x"}""").getBoolean("success"))
        // ymEvent rejects a missing eventId; a label alone is not enough.
        assertEquals("eventId is null", call("OpenApi", "ymEvent", """{"label":"x"}""").errorMessage())
    }

    @Test
    fun wechatLoginIsRejectedWithoutWechatAndItsAnswerResolvesTheSavedCall() {
        // No WeChat app is installed under Robolectric, so the request is refused with this
        // message.
        assertEquals("调用微信失败！", call("OpenApi", "wechatLogin", """{"appId":"wx1"}""").errorMessage())

        // Where WeChat accepts the request, the call is saved under its callbackId, the transaction.
        bridge.saveCall(PluginCall(handler, "OpenApi", "login-1", "wechatLogin", JSObject()))
        val resp = SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            transaction = "login-1"
            code = "auth-code"
            state = "st"
        }
        answerAsWechat(WXEntryActivity::class.java, resp)

        // single() also asserts that the saved call is answered exactly once.
        val data = answers("login-1").single().data()
        assertEquals(0, data.getInt("errCode"))
        assertEquals("auth-code", data.getString("code"))
        assertEquals("st", data.getString("state"))
    }

    @Test
    fun wechatPayIsRejectedWithoutWechatAndItsAnswerResolvesTheCallOfThePrepayId() {
        val id = send("OpenApi", "wechatPay", """{"appId":"wx1","partnerId":"p","prepayId":"prepay-9",
            "nonceStr":"n","timeStamp":"1","package":"Sign=WXPay","sign":"s"}""")
        // Without WeChat the pay call is rejected with a different message than login.
        assertEquals("wxapi is null", answers(id).single().errorMessage())

        // The re-saved call has empty options and the response has no transaction, so the test
        // expects the plugin to link prepay-9 to this id from the first send's options.
        bridge.saveCall(PluginCall(handler, "OpenApi", id, "wechatPay", JSObject()))
        answerAsWechat(WXPayEntryActivity::class.java, PayResp().apply {
            errCode = BaseResp.ErrCode.ERR_USER_CANCEL
            prepayId = "prepay-9"
        })

        // The first answer was the rejection, so the second one is awaited; a user cancel comes
        // back as data with its errCode, not as an error.
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, answers(id, 2).last().data().getInt("errCode"))
    }

    @Test
    fun wechatShareFetchesTheThumbAndOpenMiniProgramResolves() {
        // A 200×200 bitmap encoded as PNG serves as the share thumbnail.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        LocalServer(mapOf("/thumb.png" to (200 to png))).use { server ->
            val share = call("OpenApi", "wechatShare", """{"appId":"wx1","type":"webpage","title":"T",
                "url":"https://example.org/p","thumbUrl":"${server.url("/thumb.png")}","scene":"timeline"}""")
            assertTrue(share.getBoolean("success"))
            // Exactly one request reached the server, for the thumbnail path.
            assertEquals("/thumb.png", server.requests.single().first.requestURI.path)
        }

        assertTrue(call("OpenApi", "wechatOpenMiniProgram",
            """{"appId":"wx1","miniProgramId":"gh_1","path":"pages/index"}""").getBoolean("success"))
    }

    /** Sends [resp] to the app's entry activity as the WeChat app does, and runs that activity. */
    private fun answerAsWechat(entry: Class<out WXEntryActivity>, resp: BaseResp) {
        val args = MMessageActV2.Args().apply {
            targetPkgName = activity.packageName
            targetClassName = entry.name
            // The token by which the WeChat SDK knows an intent from the WeChat app.
            bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        }
        // Under Robolectric the started activity is only recorded, so the intent is taken from the
        // shadow and the entry activity is built with it.
        MMessageActV2.send(activity, args)
        val intent = shadowOf(activity).nextStartedActivity
        // setup runs create, start and resume, and the SDK handles the intent during them.
        Robolectric.buildActivity(entry, intent).setup()
    }
}
