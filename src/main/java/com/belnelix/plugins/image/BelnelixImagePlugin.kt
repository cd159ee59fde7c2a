/*
 * Exposes image and video operations to the web layer as a Capacitor plugin: picking media,
 * cropping, downloading, uploading, file info and saving to the album. Most methods read their
 * arguments from the PluginCall, pass the work to one shared BelnelixImage instance, and resolve
 * or reject the call from its success, cancel and failure callbacks. When the plugin starts, it
 * swaps in a WebViewClient that offers each WebView request to that same instance before the
 * bridge's local server. Cropping runs CutImageActivity for a result, and that result returns
 * through cutRes by name. saveToAlbum keeps its call alive, so the call resolves once per progress
 * step and again with the outcome.
 */
package com.belnelix.plugins.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.TimeUtils
import com.belnelix.plugins.image.BelnelixImage.Data.ChooseImageRes
import com.belnelix.plugins.image.BelnelixImage.Data.CompressReq
import com.belnelix.plugins.image.BelnelixImage.Data.UploadReq
import com.belnelix.plugins.image.activity.CutImageActivity
import com.belnelix.plugins.image.data.ImageData
import com.belnelix.plugins.image.utils.JsonUtil
import com.belnelix.plugins.image.utils.UrlUtils
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.github.kittinunf.fuel.Fuel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

@CapacitorPlugin(name = "BelnelixImage")
class BelnelixImagePlugin : Plugin() {
    /**
     * One instance serves every plugin method and the WebViewClient installed in handleOnStart, so
     * any state it holds is shared between web requests and JS calls.
     */
    private val implementation = BelnelixImage()

    /**
     * The client is set on both the WebView and the bridge so they use the same client; each start
     * builds a new client around the same implementation.
     */
    override fun handleOnStart() {
        if (bridge != null) {
            val webViewClient = CustomWebViewClient(bridge, implementation)
            bridge.webView.webViewClient = webViewClient
            bridge.webViewClient = webViewClient
        }
    }

    /**
     * Keeps the bridge's normal handling but lets the plugin answer requests before the local
     * server does.
     */
    class CustomWebViewClient(
        val bridge: Bridge?,
        val implementation: BelnelixImage,
    ) : BridgeWebViewClient(bridge) {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            val path = request.url.toString()
            // A null from the implementation means the request was not claimed, so it goes to the
            // bridge's local server; if there is no bridge either, null lets the WebView load the
            // request itself.
            return implementation.shouldInterceptRequest(path, request) ?: bridge?.localServer?.shouldInterceptRequest(request)
        }
    }

    @PluginMethod
    fun download(pluginCall: PluginCall) {
        val path = pluginCall.getArray("paths").toList<String>()
        // The implementation returns a Result; on success the returned list is sent under "data"
        // as a JS array.
        implementation.downloadImage(path).onSuccess {
            pluginCall.resolve(JSObject().put("data", JSArray(it)))
        }.onFailure {
            pluginCall.reject("download image error" + it.message)
        }
    }

    @PluginMethod
    fun chooseVideo(pluginCall: PluginCall) {
        // Unless JS passes its own values, the video length bounds are 60 and 3 seconds.
        val maxSecond: Int = pluginCall.getInt("maxSecond", 60) ?: return
        val minSecond: Int = pluginCall.getInt("minSecond", 3) ?: return
        val compressed = pluginCall.getBoolean("compressed", true) ?: true
        runCatching {
            // A cancelled picker resolves with an empty list instead of rejecting, so JS treats
            // cancel as "nothing chosen".
            implementation.choseVideo(activity, maxSecond, minSecond, compressed, {
                pluginCall.resolve(JSObject(Json.encodeToString(ChooseImageRes(it))))
            }, {
                pluginCall.resolve(JSObject(Json.encodeToString(ChooseImageRes(emptyList<ImageData>()))))
            })
        }
    }

    @PluginMethod
    fun chooseImage(pluginCall: PluginCall) {
        // Unless JS passes its own values, at most one image and at least zero are allowed.
        val maxCount: Int = pluginCall.getInt("maxCount", 1) ?: return
        val minCount: Int = pluginCall.getInt("minCount", 0) ?: return
        runCatching {
            // The "compressed" object from JS is re-encoded to text and decoded into CompressReq.
            // A decode failure skips the picker and rejects the call.
            val compressed: CompressReq =
                JsonUtil.decode<CompressReq>(CompressReq.serializer(), pluginCall.getObject("compressed").toString())
            implementation.choseImage(activity, maxCount, minCount, compressed, {
                pluginCall.resolve(JSObject(Json.encodeToString(ChooseImageRes(it))))
            }, {
                pluginCall.resolve(JSObject(Json.encodeToString(ChooseImageRes(emptyList()))))
            })
        }.onFailure {
            pluginCall.reject(it.message)
        }
    }

    /**
     * Runs when CutImageActivity returns, because editImage names "cutRes" when starting it; a
     * result with no intent, such as a cancel, resolves with an empty object.
     */
    @ActivityCallback
    fun cutRes(pluginCall: PluginCall, activityResult: ActivityResult) {
        val ret = JSObject()
        val data = activityResult.data
        if (data == null) {
            pluginCall.resolve(ret)
            return
        }
        val str = data.getStringExtra("INTENT_RES")
        // The "INTENT_RES" extra holds JSON text, which is parsed back into the object returned to
        // JS.
        pluginCall.resolve(JSObject(str))
    }

    @PluginMethod
    fun editImage(pluginCall: PluginCall) {
        kotlin.runCatching {
            // The whole call payload is decoded into CutImageReq; a decode failure rejects with
            // the decoder's message.
            JsonUtil.decode<BelnelixImage.Data.CutImageReq>(
                BelnelixImage.Data.CutImageReq.serializer(),
                pluginCall.data.toString(),
            )
        }.onSuccess { req ->
            if (req.src == null) {
                // choose image
                implementation.choseImage(
                    activity,
                    success = {
                        val src = it.first().originPath!!
                        val intent =
                            CutImageActivity.buildIntent(activity, src, req.maskSrc, req.resize.width, req.resize.height)
                        startActivityForResult(pluginCall, intent, "cutRes")
                    },
                ) {
                    pluginCall.resolve()
                }
            } else {
                val intent = CutImageActivity.buildIntent(activity, req.src, req.maskSrc, req.resize.width, req.resize.height)
                startActivityForResult(pluginCall, intent, "cutRes")
            }
        }.onFailure {
            pluginCall.reject(it.message)
        }
    }

    @PluginMethod
    fun upload(pluginCall: PluginCall) {
        Log.e("速度测试", "start upload" + System.currentTimeMillis())
        kotlin.runCatching {
            val uploadReq = JsonUtil.decode<UploadReq>(UploadReq.serializer(), pluginCall.data.toString())
            // Putting the file path in the event name gives each upload its own progress channel,
            // so listeners can tell concurrent uploads apart.
            val msgType = "uploadProgress:" + uploadReq.filePath
            implementation.upload(uploadReq, { pluginCall.resolve() }, {
                pluginCall.reject(it)
            }, { completedUnitCount, totalUnitCount ->
                val data = JSObject()
                data.put("totalUnitCount", totalUnitCount)
                data.put("completedUnitCount", completedUnitCount)
                // Progress goes out twice with the same name and payload: as a window event in the
                // page and to listeners added through the plugin.
                bridge.triggerWindowJSEvent(msgType, data.toString())
                notifyListeners("uploadProgress:" + uploadReq.filePath, data)
            })
        }.onFailure {
            pluginCall.reject(it.message)
        }
    }

    @PluginMethod
    fun fileInfo(pluginCall: PluginCall) {
        kotlin.runCatching {
            // Because runCatching is inline, this return leaves fileInfo itself after rejecting,
            // so the missing path never reaches the implementation.
            val filePath = pluginCall.getString("filePath") ?: return pluginCall.reject("filePath is null")
            val realPath = UrlUtils.getRealPath(filePath) ?: return pluginCall.reject("filePath is invalid")
            // Without a digestAlgorithm argument, the digest is computed with "md5".
            val digestAlgorithm = pluginCall.getString("digestAlgorithm", "md5")
            return implementation.getFileInfo(filePath, realPath, digestAlgorithm).run {
                // The implementation's result is serialized to JSON text and parsed into the
                // JSObject returned to JS.
                pluginCall.resolve(JSObject(Json.encodeToString(this)))
            }
        }.onFailure {
            pluginCall.reject(it.message)
        }
    }

    fun getSuffix(url: String): String {
        // Takes the word characters after the last dot only when they end the string: "a/b.tar.gz"
        // gives "gz", but "b.jpg?x=1" gives "" and the temp file then ends in a bare ".".
        return Regex(".*\\.(\\w+)$").find(url)?.groups?.get(1)?.value ?: ""
    }

    @PluginMethod
    fun version(pluginCall: PluginCall) {
        val ret = JSObject()
        val version = "1.0.0"
        ret.put("version", version)
        pluginCall.resolve(ret)
    }

    @PluginMethod
    fun saveToAlbum(pluginCall: PluginCall) {
        runCatching {
            val url = pluginCall.getString("url") ?: return pluginCall.reject("url is null")
            // Without a type, the download is treated as a video.
            val type = pluginCall.getString("type") ?: "video"
            val name = pluginCall.getString("name") ?: ("cy_" + TimeUtils.getNowString())
            val suffix = getSuffix(url)
            // File.createTempFile throws if the prefix is shorter than three characters; the call
            // is then rejected.
            val tmpFile = File.createTempFile(name, ".$suffix")
            val ret = JSObject()
            // Keeping the call alive and saved lets it be resolved many times, once per progress
            // step and once more with the result, until releaseCall.
            pluginCall.setKeepAlive(true)
            bridge.saveCall(pluginCall)

            Fuel
                .download(url)
                .fileDestination { _, _ -> tmpFile }
                .progress { readBytes, totalBytes ->
                    ret.put("readBytes", readBytes)
                    ret.put("totalBytes", totalBytes)
                    pluginCall.resolve(ret)
                }
                .response { _, response, _ ->
                    if (response.statusCode == 200) {
                        if (type == "video") {
                            kotlin.runCatching {
                                implementation.saveVideoToSystemAlbum(tmpFile.absolutePath, context)
                            }.onSuccess {
                                // The value returned by saveVideoToSystemAlbum is passed on as
                                // "success".
                                ret.put("success", it)
                                pluginCall.resolve(ret)
                            }.onFailure {
                                ret.put("success", false)
                                ret.put("message", it.message)
                                pluginCall.resolve(ret)
                            }
                        } else if (type == "image") {
                            runCatching {
                                // decodeFile returns null for data it cannot decode, and a null
                                // from save2Album is turned into an exception, so either failure
                                // is reported as success false with a message.
                                val bitmap = BitmapFactory.decodeFile(tmpFile.absolutePath)
                                ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.PNG) ?: throw Exception("save image error")
                            }.onSuccess {
                                ret.put("success", true)
                                pluginCall.resolve(ret)
                            }.onFailure {
                                ret.put("success", false)
                                ret.put("message", it.message)
                                pluginCall.resolve(ret)
                            }
                        }
                    } else {
                        pluginCall.errorCallback(response.responseMessage)
                    }
                    // A saved video's temp file stays: below Android 10 its album entry points at it.
                    if (type != "video" || response.statusCode != 200) tmpFile.delete()
                    // Releasing only after the final result keeps the call available to every
                    // progress and result resolve before it.
                    bridge.releaseCall(pluginCall)
                }
        }.onFailure {
            pluginCall.reject(it.message)
        }
    }
}
