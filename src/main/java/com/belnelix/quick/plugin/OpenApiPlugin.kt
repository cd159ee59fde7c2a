/*
 * Connects calls from the web layer to the WeChat SDK (login, share, pay, mini program), the
 * system share sheet, the clipboard, cache size and cleanup, APK download, and a stored user
 * record. Login and pay cannot answer at once, so their PluginCall is saved on the bridge and
 * settled later in wechatApiResult, which receives an OpenApiBean over EventBus. Login responses
 * find their call through the transaction, which is set to the callbackId. Pay responses find it
 * through payMap, keyed by prepayId. Results can only arrive between the EventBus registration in
 * load and the unregistration in handleOnDestroy.
 */
package com.belnelix.quick.plugin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.webkit.WebStorage
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.belnelix.quick.bean.OpenApiBean
import com.belnelix.quick.extensions.Plugin.getStringOrError
import com.belnelix.quick.extensions.Plugin.toJsObject
import com.belnelix.quick.utils.AppInfoUtils
import com.belnelix.quick.utils.FileSizeUtils
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.github.kittinunf.fuel.Fuel
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@CapacitorPlugin(name = "OpenApi")
class OpenApiPlugin : Plugin() {

    /**
     * Registers with EventBus so that wechatApiResult receives posted OpenApiBean events;
     * handleOnDestroy undoes this.
     */
    override fun load() {
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun wechatApiResult(bean: OpenApiBean) {
        val resp = bean.resp
        // Requests built here set transaction to the call's callbackId, so the saved call is found
        // under that key.
        var call = bridge.getSavedCall(resp.transaction)
        // Pay responses are matched differently: the prepayId maps back to the callbackId stored
        // by wechatPay.
        if (resp is PayResp) {
            call = bridge.getSavedCall(payMap[resp.prepayId])
        }

        val weChatResp = Data.WeChatResp(resp.errCode, resp.errStr)
        // Only auth responses carry code, state, lang and country; any other type resolves with
        // errCode and errStr alone.
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp is SendAuth.Resp) {
                weChatResp.code = resp.code
                weChatResp.state = resp.state
                weChatResp.lang = resp.lang
                weChatResp.country = resp.country
            }
        }

        // The response is encoded to JSON and turned into a JSObject; the saved call is then
        // released so the bridge no longer holds it.
        call.resolve(Json.encodeToString(weChatResp).toJsObject())
        bridge.releaseCall(call)
    }

    @PluginMethod
    fun wechatLogin(call: PluginCall) {
        bridge.executeOnMainThread {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // Using the callbackId as the transaction lets wechatApiResult look this call up when
            // the auth response comes back.
            req.transaction = call.callbackId
            getWxApi(call)?.run {
                if (!sendReq(req)) {
                    call.reject("调用微信失败！")
                } else {
                    // The call is saved only after sendReq succeeds; a failed send rejects at once
                    // and leaves nothing pending.
                    bridge.saveCall(call)
                }
            } ?: call.reject("appId is null")
        }
    }

    // prepayId -> callbackId
    val payMap = HashMap<String, String>()

    /**
     * Reads appId and rejects the call itself when it is missing, returning null. A new IWXAPI is
     * created and registered with that appId on every call.
     */
    fun getWxApi(call: PluginCall): IWXAPI? {
        val appId = call.getString("appId", null)
            ?: return run { call.reject("appId is null");null }
        return WXAPIFactory.createWXAPI(context, appId).also { it.registerApp(appId) }
    }

    @PluginMethod
    fun systemShare(call: PluginCall) {
        try {
            val url = call.getString("url")
                ?: return run { call.reject("url is null") }

            // A blank or whitespace-only url is treated the same as a missing one.
            if (url.trim() == "") return call.reject("url is null")

            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }

            // Wrapping the send intent in a chooser makes the system show its app picker with the
            // given title.
            val shareIntent = Intent.createChooser(sendIntent, "分享")
            ContextCompat.startActivity(context, shareIntent, null)
            call.resolve()
        } catch (ex: Exception) {
            call.reject(ex.message)
        }

    }


    @PluginMethod
    fun clipData(call: PluginCall) {
        try {
            val text = call.getString("text")
                ?: return run { call.reject("text is null") }

            if (text.trim() == "") return call.reject("text is null")

            val clip = ClipData.newPlainText(null, text)
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
            // If the service is not a ClipboardManager, nothing is copied, but the call still
            // resolves.
            if (cm is ClipboardManager) {
                cm.setPrimaryClip(clip)
            }
            call.resolve()
        } catch (ex: Exception) {
            call.reject(ex.message)
        }
    }

    @PluginMethod
    fun wechatShare(call: PluginCall) {
        try {
            val wxApi = getWxApi(call)
            // ignoreUnknownKeys lets extra fields in call.data pass. A missing title, url,
            // thumbUrl or appId makes decoding throw, and the catch below rejects the call.
            val jsonParser = Json { ignoreUnknownKeys = true }
            val data = jsonParser.decodeFromString<Data.WeShareReq>(call.data.toString())

            if (data.type == "webpage") {
                val webpage = WXWebpageObject().also {
                    it.webpageUrl = data.url
                }

                val msg = WXMediaMessage(webpage).also {
                    it.title = data.title
                    it.description = data.description

                    val bmp = if (data.thumbUrl.startsWith("//cy-")) {
                        downloadBitmap(this, "http:${data.thumbUrl}").getOrNull()
                    } else {
                        downloadBitmap(this, data.thumbUrl).getOrNull()
                    } ?: Glide.with(context).asBitmap().load(data.alternateThumbUrl)
                        .submit().get()

                    // This return leaves wechatShare itself, because the also lambda is inline.
                    if (bmp == null) {
                        call.reject("thumb download error")
                        return
                    }

                    // The thumbnail is scaled to a fixed 128x128 and stored as PNG bytes; the
                    // quality value has no effect for PNG.
                    val thumb = Bitmap.createScaledBitmap(bmp, 128, 128, true)
                    val bos = ByteArrayOutputStream()
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, bos)
                    it.thumbData = bos.toByteArray()
                    bos.close()
                    thumb.recycle()
                }

                // 创建微信消息体
                SendMessageToWX.Req().also { request ->
                    request.transaction = call.callbackId
                    // Scene names are lowercased, so "Timeline" matches. Any unrecognised value,
                    // including "session", sends to the chat session.
                    request.message = msg

                    //WECHAT_SCENE_SESSION,//聊天界面
                    //WECHAT_SCENE_TIMELINE,//朋友圈
                    //WECHAT_SCENE_FAVORITE//收藏
                    when (data.scene.lowercase()) {
                        "timeline" -> request.scene = SendMessageToWX.Req.WXSceneTimeline
                        "favorite" -> request.scene = SendMessageToWX.Req.WXSceneFavorite
                        else -> request.scene = SendMessageToWX.Req.WXSceneSession
                    }

                    request.userOpenId = data.openId
                    // The call resolves right after sending, whatever sendReq returns. It is not
                    // saved, so its outcome is not reported back through this call.
                    wxApi?.sendReq(request)
                    call.resolve()
                }
            } else {
                // Only the "webpage" share type is handled.
                call.reject("type ${data.type} is not supported")
            }
        } catch (ex: Exception) {
            call.reject(ex.message)
        }
    }

    /**
     * submit().get() blocks until Glide has the bitmap; runCatching turns any exception into a
     * failed Result, which callers read with getOrNull.
     */
    private fun downloadBitmap(plu: OpenApiPlugin, url: String): Result<Bitmap?> {
        return runCatching { Glide.with(plu.context)
            .asBitmap()
            .load(url)
            .submit()
            .get()
        }
    }

    @PluginMethod
    fun wechatPay(call: PluginCall) {
        try {
            var result: Boolean
            // prepayId is mapped to callbackId before sending, so wechatApiResult can find this
            // call when the pay response arrives.
            PayReq().also { req ->
                req.appId = call.getString("appId")
                req.partnerId = call.getString("partnerId")
                req.prepayId = call.getString("prepayId")
                req.nonceStr = call.getString("nonceStr")
                req.timeStamp = call.getString("timeStamp")
                req.packageValue = call.getString("package")
                req.sign = call.getString("sign")
                req.transaction = call.callbackId
                payMap[req.prepayId] = call.callbackId
                // result is false both when getWxApi returns null and when sendReq reports
                // failure.
                result = getWxApi(call)?.sendReq(req) ?: false
            }

            // Only a successful send saves the call to wait for the pay response.
            if (result) bridge.saveCall(call) else call.reject("wxapi is null")
        } catch (ex: Exception) {
            call.reject(ex.message)
        }
    }

    /**
     * Stops EventBus delivery; responses that arrive afterwards no longer reach wechatApiResult.
     */
    override fun handleOnDestroy() {
        // 注销事件总线
        EventBus.getDefault().unregister(this)
    }

    @PluginMethod
    fun ymPageStart(call: PluginCall) {
        // Any Throwable is caught, so the call is settled either way.
        try {
            call.resolve()
        } catch (ex: Throwable) {
            call.reject(ex.message)
        }
    }

    @PluginMethod
    fun ymPageEnd(call: PluginCall) {
        try {
            call.resolve()
        } catch (ex: Throwable) {
            call.reject(ex.message)
        }
    }

    @PluginMethod
    fun ymEvent(call: PluginCall) {
        try {
            call.getStringOrError("eventId")
            call.getString("label")
            call.resolve()
        } catch (ex: Throwable) {
            call.reject(ex.message)
        }
    }


    @PluginMethod
    fun upgradeApp(call: PluginCall) {
        try {
            val downloadUrl = call.getStringOrError("downloadUrl")
            val aif = AppInfoUtils()
            // The APK goes to a new temporary file whose name starts with "upgrade" and ends with
            // ".apk".
            val destination = File.createTempFile("upgrade", ".apk")

            val result = JSObject()
            // Keep-alive plus saveCall keep the call open after this method returns. The progress
            // and completion listeners share the result object and the call.
            call.setKeepAlive(true)
            bridge.saveCall(call)
            Fuel.download(downloadUrl)
                .fileDestination(DownloadDestination(destination))
                .progress(DownloadProgressListener(result, call))
                .response(DownloadCompletion(result, call, this, aif, destination))
        } catch (ex: Exception) {
            call.reject(ex.message)
        }
    }


    @PluginMethod
    fun getCacheSize(call: PluginCall) {
        try {
            // 获取目录缓存大小
            val folderPath: String =
                context.cacheDir.absolutePath
            // Size is computed over the app's cache directory path, and the raw value is returned
            // under cacheSizeByte.
            val cacheSize = FileSizeUtils.getAutoFileOrFilesSize(folderPath)
            JSObject().also {
                it.put("cacheSizeByte", cacheSize)
                call.resolve(it)
            }
        } catch (ex: Exception) {
            call.reject(ex.message)
        }
    }

    @PluginMethod
    fun clearCache(call: PluginCall) {
        try {
            val dir = context.cacheDir
            // deleteRecursively removes the cache directory together with its contents, and its
            // boolean result is ignored.
            dir.deleteRecursively()

            // A missing withWebCaches is treated as true.
            val withWebCaches = call.getBoolean("withWebCaches", true) ?: true

            // The work is launched on GlobalScope and this method returns without resolving the
            // call.
            GlobalScope.launch {
                clearCacheAndResolve(call, withWebCaches)
            }
        } catch (ex: Exception) {
            call.reject(ex.message)
        }
    }


    @PluginMethod
    fun wechatOpenMiniProgram(call: PluginCall) {
        val miniProgramId = call.getString("miniProgramId")
        val path = call.getString("path")
        val extMsg = call.getString("extMsg")

        // A null here means getWxApi has already rejected the call, so returning is enough.
        val wxApi = getWxApi(call) ?: return
        val req: WXLaunchMiniProgram.Req = WXLaunchMiniProgram.Req()
        req.extData = extMsg
        req.userName = miniProgramId
        // Always opens the release build type of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        req.path = path
        // The result of sendReq is not checked; the call resolves regardless.
        wxApi.sendReq(req)
        call.resolve()
    }

    /**
     * Serializable models: WeChatResp is what wechatApiResult encodes, and WeShareReq is what
     * wechatShare decodes from call.data.
     */
    class Data {
        @Serializable
        data class PayReq(
            val appId: String,

            )

        @Serializable
        data class WeChatResp(
            val errCode: Int,
            val errStr: String?,
            var code: String? = null,
            var state: String? = null,
            var lang: String? = null,
            var country: String? = null
        )

        @Serializable
        data class SystemShareReq(
            val url: String
        )

        /**
         * type defaults to "webpage" and scene to "session". title, url, thumbUrl and appId have
         * no default and must be present.
         */
        @Serializable
        data class WeShareReq(
            val type: String = "webpage",
            val scene: String = "session",
            val openId: String? = "",
            val title: String,
            val url: String,
            val thumbUrl: String,
            val alternateThumbUrl: String? = null,
            val description: String? = "",
            val appId: String,
        )

        @Serializable
        data class YmInitReq(
            val appKey: String,
            val channel: String,
            val deviceType: Int,
            val pushSecret: String
        )
    }


    /**
     * Each access re-reads the file name from the StorageConfig plugin configuration, falling back
     * to "CapacitorStorage", and opens that file in private mode.
     */
    val sp: SharedPreferences
        get() {
            val configFileName =
                bridge.config.getPluginConfiguration("StorageConfig")
                    .getString("configFileName", "CapacitorStorage")
            return activity.getSharedPreferences(configFileName, Context.MODE_PRIVATE)
        }

    @PluginMethod
    fun setUser(call: PluginCall) {
        val editor = sp.edit()
        // The whole call payload is stored as a JSON string under "user". commit writes
        // synchronously, then the same payload is echoed back.
        editor.putString("user", call.data.toString())
        editor.commit()
        call.resolve(call.data.toString().toJsObject())
    }

    @PluginMethod
    fun getUser(call: PluginCall) {
        val value = sp.getString("user", null)
        // When no user has been stored, the call resolves with no data.
        if (value == null) {
            call.resolve()
        } else {
            call.resolve(value.toJsObject())
        }
    }

    @PluginMethod
    fun cleanerCache(call: PluginCall) {
        // WebView methods must run on the main thread.
        bridge.executeOnMainThread {
            // Clears all WebStorage data, then the WebView's cache, form data, history and SSL
            // preferences, and finally reloads the page.
            WebStorage.getInstance().deleteAllData()
            bridge.webView.also {
                it.clearCache(true)
                it.clearFormData()
                it.clearHistory()
                it.clearSslPreferences()
                it.reload()
            }
            call.resolve()
        }
    }

}
