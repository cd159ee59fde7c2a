/*
 * Bridges a web view page to native media work: picking images and videos, compressing and
 * uploading them, hashing files, serving local files to the web view and saving videos to the
 * system album. Upload compresses or loads the file named in the request, writes the bytes to a
 * temp file and streams it through CountingFileRequestBody so progress can be reported. It also
 * records in uploadCache which local bytes belong to the uploaded key. shouldInterceptRequest
 * later reads that cache so a page loading the uploaded address gets the local bytes, and it
 * serves files behind the local-file prefix, compressing them first when the URL carries a __c
 * query. fileInfoCache memoizes getFileInfo per filePath string, and both caches are LruCache
 * instances bounded at 500 entries.
 */
package com.belnelix.plugins.image

import android.app.Activity
import android.content.Context
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.LruCache
import android.view.Gravity
import android.view.LayoutInflater
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.util.IOUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belnelix.plugins.image.data.Constants
import com.belnelix.plugins.image.data.ImageData
import com.belnelix.plugins.image.utils.Base64Utils
import com.belnelix.plugins.image.utils.BitmapUtils
import com.belnelix.plugins.image.utils.ExifUtils
import com.belnelix.plugins.image.utils.GlideEngine
import com.belnelix.plugins.image.utils.JsonUtil
import com.belnelix.plugins.image.utils.UrlUtils
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import com.luck.picture.lib.thread.PictureThreadUtils
import com.luck.picture.lib.utils.DensityUtil
import com.upyun.library.FileMimeType

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.serialization.Serializable

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink
import okio.Source
import okio.source

@Suppress("unused")
class BelnelixImage {
    /**
     * Lookup table for md5: a nibble value 0..15 indexes the matching lowercase hex character.
     */
    private val hexDigits = "0123456789abcdef".toCharArray()

    /**
     * Base client; upload derives a per-call client with newBuilder to set the read timeout, and
     * that derived client shares this one's connection pool and dispatcher.
     */
    private val okHttpClient = OkHttpClient()

    class Data {
        // Target size, 500 by 500 when a field is left out of the JSON.
        @Serializable
        data class Resize(
            val width: Int = 500,
            val height: Int = 500
        )

        // filePath may carry a compress request that UrlUtils.getCompressReq reads; timeout is in
        // milliseconds, default 60000, and upload applies it as the read timeout.
        @Serializable
        data class UploadReq(
            val url: String,
            val filePath: String,
            val name: String,
            val header: Map<String, String>? = null,
            val formData: Map<String, String>? = null,
            val timeout:Int = 60 * 1000
        )
        @Serializable
        data class CutImageReq(
            val src: String?=null,
            val maskSrc: String?=null,
            val resize: Resize = Resize()
        )
        @Serializable
        data class ChooseImageRes(
            val tempFiles: List<ImageData>
        )
        // maxWH and quality go to BitmapUtils.compressPic unchanged; format is matched as "jpeg",
        // "png" or anything else, which means WEBP.
        @Serializable
        data class CompressReq(
            val maxWH: Int = 2048,
            val quality: Int = 75,
            val format: String = "webp"
        )
        // Not serializable since it carries raw bytes; suffix is the requested format string, or
        // the MIME subtype in getFileInfo, and byteArray may be null when no bytes were produced.
        data class CompressRes(
            val suffix:String,
            val byteArray: ByteArray?
        )
        // Every field is nullable: digest is null when there were no bytes to hash, and mimeType
        // and suffix are null when no content type could be found.
        @Serializable
        data class FileInfoRes(
            val digest: String?,
            val mimeType: String?,
            val fileSize: Long?,
            val suffix: String?
        )
    }

    /**
     * Keyed by the filePath string exactly as passed in, so two spellings of one file are separate
     * entries; holds at most 500 results and evicts the least recently used.
     */
    private val fileInfoCache = LruCache<String,Data.FileInfoRes>(500)


    /**
     * Maps the part of an upload URL after the storage prefix to a string built from the local
     * path and compress settings; shouldInterceptRequest looks it up by the part of a served URL
     * after the delivery prefix, so both must yield the same key.
     */
    private val uploadCache = LruCache<String, String>(500)

    /**
     * Streams a file as the request body and reports the running byte count after each chunk,
     * which lets upload turn bytes into a percentage.
     */
    class CountingFileRequestBody(
        private val file: File,
        private val contentType: String,
        private val listener: ProgressListener
    ) : RequestBody() {
        // Length is read from the file on disk at call time, so the file must stay unchanged until
        // writeTo has finished.
        override fun contentLength(): Long {
            return file.length()
        }

        override fun contentType(): MediaType? {
            return contentType.toMediaType()
        }

        // Reads at most SEGMENT_SIZE bytes per step straight into the sink's buffer and flushes
        // each chunk before reporting, so the count follows bytes handed to the connection; a
        // 5000-byte file reports 2048, 4096, then 5000.
        override fun writeTo(sink: BufferedSink) {
            var source: Source? = null
            try {
                source = file.source()
                var totalRead: Long = 0
                var read: Long
                while ((source.read(sink.buffer, SEGMENT_SIZE.toLong()).also { read = it }) != -1L) {
                    totalRead += read
                    // 将读取的数据发送到服务器
                    sink.flush()
                    listener.transferred(totalRead)
                }
            } finally {
                // Closes the file source even when writing fails, so a broken connection does not
                // leave the file handle open.
                IOUtils.close(source)
            }
        }

        companion object {
            private const val SEGMENT_SIZE = 2048
        }

        // Called on the thread that writes the body, once per chunk, with the total bytes sent so
        // far.
        interface ProgressListener {
            fun transferred(num: Long)
        }
    }


    /**
     * Gets compressed or cached bytes for the local file, attaches them as multipart part "file"
     * named "blob" after any form fields, and posts asynchronously; exactly one of success or
     * error is called per request, from the HTTP client's callback thread.
     */
    fun upload(
        res: Data.UploadReq,
        success: () -> Unit,
        error: (c:String) -> Unit,
        progress: (sent: Long, percent:Int) -> Unit
    ) {
        // Throws NullPointerException when the path cannot be resolved, before any request is
        // built.
        val realPath = UrlUtils.getRealPath(res.filePath)!!
        val compressedRes = UrlUtils.getCompressReq(res.filePath)

        // With a compress request in the path the bytes are recompressed; otherwise BitmapUtils
        // supplies the file bytes from its cache.
        val compressedByteArray = if (compressedRes != null) {
            val format = when (compressedRes.format) {
                "jpeg" -> {
                    Bitmap.CompressFormat.JPEG
                }

                "png" -> {
                    Bitmap.CompressFormat.PNG
                }
                else -> {
                    Bitmap.CompressFormat.WEBP
                }
            }

            // Takes the object key after the fixed bucket prefix; a URL without that prefix yields
            // null and nothing is cached. The stored value joins path, size, quality and format
            // name, e.g. /a.jpg with 2048, 75 and WEBP gives /a.jpg204875WEBP.
            val key = res.url.split("//v0.api.upyun.com/example-bucket/").getOrNull(1)
            if(key !== null){
                uploadCache.put(key, realPath + compressedRes.maxWH + compressedRes.quality + format.name)
            }
            compressImage(compressedRes,realPath).byteArray
        }else {
            BitmapUtils.getCacheOrPutCache(realPath)
        }
        val build = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
        }
        // Bytes go to a temp file so the body can be streamed from disk and EXIF can be written
        // onto it; both callbacks delete it.
        val file = File.createTempFile(UUID.randomUUID().toString(),".tmp")
        // Throws if no bytes were produced, and then no request is sent.
        file.writeBytes(compressedByteArray!!)

        val mimeType = FileMimeType(realPath)
        // Copies EXIF tags from the original onto the temp file for everything but video, since a
        // bitmap re-encode drops them.
        if(!mimeType.isVideo()){
            ExifUtils.saveExif(realPath, file.absolutePath)
        }

        val fileRequestBody = CountingFileRequestBody(
            file,
            "application/octet-stream",
            object : CountingFileRequestBody.ProgressListener {
                override fun transferred(num: Long) {
                    // Percent is floored against the compressed byte count: 1024 of 4096 bytes
                    // gives 25.
                    progress(num, Math.floor(num * 100 / compressedByteArray.size.toDouble()).toInt())
                }
            }
        )

        res.formData?.forEach {
            build.addFormDataPart(it.key, it.value)
        }
        // Form fields are added first, so they precede the file part in the body.
        build.addFormDataPart("file", "blob", fileRequestBody)

        val request = Request.Builder().url(res.url).post(build.build()).build()
        // Only the read timeout comes from the request; connect and write timeouts keep the client
        // defaults.
        okHttpClient.newBuilder().readTimeout(res.timeout.toLong(), TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    file.delete()
                    error(e.message ?: "")
                }

                // The body is never read; only the status picks the callback, and response.message
                // is the HTTP reason phrase.
                override fun onResponse(call: Call, response: Response) {
                    file.delete()
                    response.close()
                    if (response.isSuccessful) {
                        success()
                    } else {
                        error(response.message)
                    }
                }
            })
    }

    /**
     * Maps each picked item to ImageData with the real path, a web view address of
     * HTTP_FILE_PREFIX plus that path, the dimensions and the date added.
     */
    fun choseImage(activity: Activity, max: Int = 1, min: Int = 0, compressed: Data.CompressReq? = null, success: (res:List<ImageData>)->Unit, cancel: ()->Unit){
        this.select(activity,max,min,success = { medias ->
            success(medias.map { ImageData(it.realPath, Constants.HTTP_FILE_PREFIX + it.realPath, it.width, it.height, it.dateAddedTime) })
        }, cancel = { cancel() })
    }
    /**
     * Same mapping as choseImage but in video mode, where select treats max and min as duration
     * limits in seconds and allows one item.
     */
    fun choseVideo(activity: Activity, max: Int = 1,min:Int=0,compressed: Boolean = true, success: (res:List<ImageData>)->Unit, cancel: ()->Unit){
        this.select(activity,max,min,true,{ medias ->
            success(medias.map { ImageData(it.realPath, Constants.HTTP_FILE_PREFIX + it.realPath, it.width, it.height, it.dateAddedTime) })
        }, cancel = { cancel() })
    }
    /**
     * Loads the file through Glide and calls success once the drawable is ready; nothing is called
     * if loading fails.
     */
    fun getVideoCover(activity: Activity,path:String,success: (res: Drawable)->Unit){
        Glide.with(activity).load(Uri.fromFile(File(path))).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                success(resource)
            }

            // Nothing here keeps a reference to the drawable, so there is nothing to release when
            // it is cleared.
            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    /**
     * Shows the permission layout at the top of the activity's window and returns it, so the
     * caller is responsible for dismissing it.
     */
    fun showPermisstionTip(activity: Activity?, msg:String?, tip:String?): PopupWindow {
        val popupWindow = PopupWindow(activity)
        val inflate = LayoutInflater.from(activity).inflate(R.layout.permiss_notify,null)
        popupWindow.apply {
            contentView = inflate
            isOutsideTouchable = false
            isFocusable = true
        }
        popupWindow.setBackgroundDrawable(null)
        popupWindow.showAtLocation(activity?.window?.decorView?.rootView,Gravity.TOP,0,0)

        return popupWindow
    }

    /**
     * Without storage read permission it shows a tip, asks for the permission and, once granted,
     * calls itself again, which then passes the check and opens the picker; on denial it shows a
     * toast and calls cancel.
     */
    fun select(activity: Activity, max: Int = 1, min:Int = 0,isVideo:Boolean = false, success: (res:List<LocalMedia>)->Unit, cancel: ()->Unit){

        if(!XXPermissions.isGranted(activity,"android.permission.READ_EXTERNAL_STORAGE")) {
            PictureThreadUtils.runOnUiThread {
                val popupWindow = showPermisstionTip(activity, "请先授予读写权限", "去设置")
                // The tip is dismissed in the permission callback whatever the outcome.
                XXPermissions.with(activity).permission("android.permission.READ_EXTERNAL_STORAGE").request { _, allGranted ->
                    popupWindow.dismiss()
                    if (allGranted) {
                        this.select(activity, max, min, isVideo, success, cancel)
                    } else {
                        ToastUtils.showShort("请先授予读写权限");
                        cancel()
                    }
                }
            }
        }else {
            // Video mode reuses max and min as the longest and shortest duration in seconds with
            // single selection; image mode uses them as item counts, e.g. max 9 and min 1.
            val model = if(isVideo){
                PictureSelector.create(activity)
                    .openGallery(SelectMimeType.ofVideo())
                    .setSelectMaxDurationSecond(max)
                    .isFastSlidingSelect(true)
                    .setSelectMinDurationSecond(min)
                    .setSelectionMode(SelectModeConfig.SINGLE)
            }else {
                PictureSelector.create(activity)
                    .openGallery(SelectMimeType.ofImage())
                    .setMaxSelectNum(max)
                    .isFastSlidingSelect(true)
                    .setMinSelectNum(min)
            }
            val selectorStyle = PictureSelectorStyle()
            val selectMainStyle = SelectMainStyle()

            val isNumComplete = true
            selectMainStyle.setSelectNumberStyle(isNumComplete)
            selectMainStyle.setPreviewSelectNumberStyle(false)
            selectMainStyle.setPreviewDisplaySelectGallery(true)
            selectMainStyle.setSelectBackground(R.drawable.ps_default_num_selector)
            selectMainStyle.setPreviewSelectBackground(R.drawable.ps_preview_checkbox_selector)
            selectMainStyle.setSelectNormalBackgroundResources(R.drawable.ps_select_complete_normal_bg)
            selectMainStyle.setSelectNormalTextColor(ContextCompat.getColor(activity, R.color.ps_color_53575e))
            selectMainStyle.setSelectNormalText(activity.getString(R.string.ps_send))
            selectMainStyle.setAdapterPreviewGalleryBackgroundResource(R.drawable.ps_preview_gallery_bg)
            selectMainStyle.setAdapterPreviewGalleryItemSize(DensityUtil.dip2px(activity, 52f))
            selectMainStyle.setPreviewSelectText(activity.getString(R.string.ps_select))
            selectMainStyle.setPreviewSelectTextSize(14)
            selectMainStyle.setPreviewSelectTextColor(ContextCompat.getColor(activity, R.color.ps_color_white))
            selectMainStyle.setPreviewSelectMarginRight(DensityUtil.dip2px(activity, 6f))
            selectMainStyle.setSelectBackgroundResources(R.drawable.ps_select_complete_bg)
            selectMainStyle.setSelectText(activity.getString(R.string.ps_send_num))
            selectMainStyle.setSelectTextColor(ContextCompat.getColor(activity, R.color.ps_color_white))
            selectMainStyle.setMainListBackgroundColor(ContextCompat.getColor(activity, R.color.ps_color_black))
            selectMainStyle.setCompleteSelectRelativeTop(true)
            selectMainStyle.setPreviewSelectRelativeBottom(true)
            selectMainStyle.setAdapterItemIncludeEdge(false)

            selectorStyle.selectMainStyle = selectMainStyle


            val titleBar= TitleBarStyle()
            titleBar.setHideCancelButton(true);

            titleBar.isAlbumTitleRelativeLeft = true
            titleBar.titleAlbumBackgroundResource = R.drawable.ps_album_bg
            titleBar.titleDrawableRightResource = R.drawable.ps_ic_grey_arrow
            titleBar.previewTitleLeftBackResource = R.drawable.ps_ic_normal_back
            selectorStyle.titleBarStyle = titleBar


            val bottomNavBarStyle = BottomNavBarStyle()

            bottomNavBarStyle.setBottomPreviewNarBarBackgroundColor(
                ContextCompat.getColor(
                    activity, R.color.ps_color_half_grey
                )
            )
            bottomNavBarStyle.setBottomPreviewNormalText(activity.getString(R.string.ps_preview))
            bottomNavBarStyle.setBottomPreviewNormalTextColor(
                ContextCompat.getColor(
                    activity, R.color.ps_color_9b
                )
            );
            bottomNavBarStyle.setBottomPreviewNormalTextSize(16);
            bottomNavBarStyle.setCompleteCountTips(false);
            bottomNavBarStyle.setBottomPreviewSelectText(activity.getString(R.string.ps_preview_num));
            bottomNavBarStyle.setBottomPreviewSelectTextColor(
                ContextCompat.getColor(
                    activity, R.color.ps_color_white
                )
            );

            selectorStyle.bottomBarStyle = bottomNavBarStyle



            // The camera entry is hidden, so only existing media can be chosen; result and cancel
            // are forwarded unchanged.
            model.isDisplayCamera(false)
                .setSelectorUIStyle(selectorStyle)
                .setImageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: ArrayList<LocalMedia>) {
                            success(result)
                        }

                        override fun onCancel() {
                            cancel()
                        }
                    })
            }
    }

    /**
     * Maps "jpeg" and "png" to their formats and any other string to WEBP, then returns the
     * requested format string as the suffix with the bytes from BitmapUtils.compressPic.
     */
    fun compressImage( compressed:Data.CompressReq,path:String): Data.CompressRes {
        val format = when (compressed.format) {
            "jpeg" -> {
                Bitmap.CompressFormat.JPEG
            }

            "png" -> {
                Bitmap.CompressFormat.PNG
            }
            else -> {
                Bitmap.CompressFormat.WEBP
            }
        }
        return Data.CompressRes(compressed.format,BitmapUtils.compressPic(path,compressed.maxWH,compressed.quality,format))
    }
    /**
     * Converts each path to Base64 and skips paths that yield null; an exception from any path
     * fails the whole Result rather than skipping it.
     */
    fun downloadImage( paths: List<String>): Result<List<String>> {
        return runCatching {
            val list = ArrayList<String>()
            for (it in paths){
                val imageToBase64 = Base64Utils.imageToBase64(it)
                if(imageToBase64 != null){
                    list.add(imageToBase64)
                }
            }
            list
        }
    }

    /**
     * Reads the whole file into memory before hashing; a missing file throws.
     */
    fun getFileMd5(filePath: String): String {
        val file = File(filePath)
        val byteArray = file.readBytes()
        return md5(byteArray)
    }

    fun getMd5(byteArray: ByteArray): String {
        return md5(byteArray)
    }

    /**
     * Returns 32 lowercase hex chars for the 16-byte digest. Each byte is widened to Int with its
     * sign, so the mask after ushr 4 is needed: byte 0xAB becomes 0xFFFFFFAB, ushr 4 and mask give
     * 0xA, the low mask gives 0xB, producing "ab".
     */
    private fun md5(bytes: ByteArray): String {
        val messageDigest = MessageDigest.getInstance("MD5")
        messageDigest.update(bytes)
        val digestBytes = messageDigest.digest()
        val hexChars = CharArray(digestBytes.size * 2)
        var i = 0
        for (b in digestBytes) {
            hexChars[i++] = hexDigits[(b.toInt() ushr 4) and 0x0F]
            hexChars[i++] = hexDigits[b.toInt() and 0x0F]
        }
        return String(hexChars)
    }



    /**
     * Returns the cached result for filePath when present; otherwise works out the content type,
     * gets compressed or raw bytes, hashes them and caches the result. realPath is the file
     * actually read, while filePath is the cache key and may carry a compress request.
     */
    fun getFileInfo(filePath: String,realPath: String,digestAlgorithm:String?): Data.FileInfoRes {
        val cache = this.fileInfoCache.get(filePath)
        if(cache !== null){
            return cache
        }else{
            val file = File(realPath)
            val mimeType = FileMimeType(realPath).getMimeType()?.mime
            var contentType = mimeType
            val compressed = UrlUtils.getCompressReq(filePath)
            // Fallback when FileMimeType has no match: probeContentType on API 26 and later, else
            // the URL connection's guess; both may give null.
            if(contentType== null){
                contentType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val path = file.toPath()
                    Files.probeContentType(path)
                } else {
                    val connection = file.toURI().toURL().openConnection()
                    connection.contentType
                }
            }
            // A compress request wins and its format string becomes the suffix; otherwise the
            // suffix is the MIME subtype, e.g. image/jpeg gives jpeg; with neither there are no
            // bytes and no suffix.
            val compressRes = if(compressed !== null){
                this.compressImage(compressed,realPath)
            }else if(contentType !== null) {
                Data.CompressRes(contentType.split("/").last(),BitmapUtils.getCacheOrPutCache(realPath))
            }else{
                null
            }
            // Only md5 is computed, over the bytes that would be served or uploaded rather than
            // the file on disk; any other name yields a text message in place of a digest, and
            // null bytes give a null digest.
            val digest = if(digestAlgorithm == "md5") compressRes?.byteArray?.let{ getMd5(it) } else "$digestAlgorithm is not implementation"


            // fileSize is the size on disk, not the size of the compressed bytes.
            val res = Data.FileInfoRes(digest,contentType,File(realPath).length(),compressRes?.suffix)
            this.fileInfoCache.put(filePath,res)
            return res
        }

    }
    /**
     * Answers web view requests for local files and for uploaded addresses whose bytes are still
     * cached; any other URL, or an IOException while preparing, returns null so the web view loads
     * it normally.
     */
    fun shouldInterceptRequest(url: String,request: WebResourceRequest): WebResourceResponse? {
        // 获取url的key
        val key = url.split("//cdn.example/").getOrNull(1)
        // Holds bytes only when upload recorded the key and BitmapUtils still has the entry for
        // the stored string.
        val cache = if (key !== null){
            // 获取缓存的数据
            val cacheKey = this.uploadCache.get(key)
            BitmapUtils.getCache(cacheKey)
        }else null
        if(url.startsWith("http://localhost/file://") || cache !== null) try {
            // Stripping the local-file prefix leaves the path, e.g. the prefix followed by
            // /sdcard/a.jpg leaves /sdcard/a.jpg; percent escapes are then decoded for file
            // access.
            val uri = Uri.parse(url.replace("http://localhost/file://", ""))
            val localFileUri = Uri.decode(uri.toString())

            // A remote address here is one matched through the upload cache; only such addresses
            // have their __c query read, as JSON for a CompressReq.
            val isRemote = uri.toString().startsWith("http")

            val __c = if(isRemote) uri.getQueryParameter("__c") else null
            // Looked up before the file is opened, so a failed lookup leaves no stream open.
            val contentType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.probeContentType(Paths.get(localFileUri))
                } else {
                    URLConnection.guessContentTypeFromName(localFileUri)
                }
            // Sources in order: compression per __c, then cached upload bytes, then the file
            // through servedFile, whose FileNotFoundException is an IOException and so ends in a
            // null answer.
            val bytes: InputStream = if(__c !== null){
                val req = JsonUtil.decode(Data.CompressReq.serializer(), __c)
                val res = compressImage(req,localFileUri!!)
                ByteArrayInputStream(res.byteArray)
            } else if(cache !== null) ByteArrayInputStream(cache)else FileInputStream(servedFile(localFileUri))
            val header = HashMap<String, String>()

            val origin = request.requestHeaders.get("Origin")

            // Only the app's own pages, served from the origin of HTTP_FILE_PREFIX, may read the answer.
            if(origin != null && "$origin/file://" == Constants.HTTP_FILE_PREFIX){
                header["Access-Control-Allow-Origin"] = origin
                header["Access-Control-Allow-Methods"] = "*"
            }

            // Falls back to image/png when no type was found; once a stream exists the status is
            // always 200.
            return WebResourceResponse(
                contentType ?: "image/png",
                "UTF-8", 200, "ok", header,
                bytes
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    // Local files are served only from the app's cache folder, where the crop screen saves, and
    // from shared storage, where the picker finds them.
    private fun servedFile(path: String): File {
        // The canonical form resolves .. segments and symlinks before the folder check, so a path
        // like cache/../x is judged by where it really points.
        val file = File(path).canonicalFile
        val folders = listOf(Utils.getApp().cacheDir, Environment.getExternalStorageDirectory())
        // File.startsWith compares whole path segments, so /data/cache2 does not match
        // /data/cache.
        if (folders.none { file.startsWith(it.canonicalFile) }) throw FileNotFoundException(path)
        return file
    }


    /**
     * Describes the file for the video MediaStore table with MIME type fixed to video/mp4, all
     * three dates set to timeMillis and DATA holding the absolute path.
     */
    fun getVideoContentValues( videoFile: File, timeMillis: Long): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.Video.Media.TITLE, videoFile.name)
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.name)
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Video.Media.DATE_TAKEN, timeMillis)
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timeMillis)
        values.put(MediaStore.Video.Media.DATE_ADDED, timeMillis)
        values.put(MediaStore.Video.Media.DATA, videoFile.absolutePath)
        values.put(MediaStore.Video.Media.SIZE, videoFile.length())
        return values
    }

    /**
     * Inserts a MediaStore row for the video and returns true; any failure is rethrown to the
     * caller rather than turned into false.
     */
    fun saveVideoToSystemAlbum(videoFile: String, context: Context): Boolean{
        return runCatching {
            val contentResolver = context.contentResolver
            val file = File(videoFile)
            val videoContentValues = getVideoContentValues(file, System.currentTimeMillis())
            val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoContentValues)
            if(uri === null){
                throw Exception("uri is null")
            }
            // When both the device and the app's target are API 29 or later the bytes are copied
            // through the row's output stream; if the copy fails the row is deleted so no empty
            // entry remains, and the error propagates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q
            ) {
                try {
                    if (!this.copyFile(videoFile,  context.contentResolver.openOutputStream(uri))) throw IOException("copy video error")
                } catch (e: IOException) {
                    e.printStackTrace()
                    contentResolver.delete(uri, null, null)
                    throw e
                }
            }

            // Both a scan broadcast for the new URI and a direct scan of the source path are
            // issued so the gallery lists the video.
            context.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",uri));
            MediaScannerConnection.scanFile(context, arrayOf(videoFile), null,null)
            return true
        }.getOrElse { throw it }
    }

    /**
     * Copies the file into out and returns true; returns false if the file is missing or any
     * exception occurs, which is printed, not thrown. out is closed in every case, so callers
     * cannot reuse it, and a null out throws before anything is read.
     */
    fun copyFile(oldPath: String,out: OutputStream?): Boolean {
        out ?: throw Exception("out is null")
        try {
            var bytesum = 0
            var byteread: Int
            val oldfile = File(oldPath)
            if (oldfile.exists()) { //文件存在时
                FileInputStream(oldPath).use { inStream -> //读入原文件
                    val buffer = ByteArray(1444)
                    while (inStream.read(buffer).also { byteread = it } != -1) {
                        bytesum += byteread //字节数 文件大小
                        println(bytesum)
                        out.write(buffer, 0, byteread)
                    }
                }
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            out.close()
        }
        return  false
    }
}
