/*
 * Uploads files through an UploadCore built from shared public params, either directly or after
 * re-encoding each image into a smaller temp file. Synchronous calls return the result list, while
 * asynchronous calls return null and report only through UploadProgress callbacks.
 * compressPicAndUpload rewrites each UploadInfo's path to its compressed copy, keeps the old path
 * in originPath, then passes the list to uploadFiles with the same isSync flag. compressPic is
 * @Synchronized, so parallel compression jobs on one instance run one at a time.
 */
package com.upyun.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.upyun.library.bean.UploadInfo
import com.upyun.library.bean.UploadRes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class CyUpload(publicParams: Map<String, String>) {

    /**
     * Every upload from this instance goes through this one core and its publicParams.
     */
    private val uploadCore: UploadCore = UploadCore(publicParams)


    interface UploadProgress {
        fun error(mgs: Pair<String, Int>)
        fun success(datas: List<UploadRes>)
        fun progress(percent: Float)
    }

    /** Thrown when the signature service answers with a code other than 200. */
    class SignatureException(val code: Int, val uploadInfo: List<UploadInfo>, message: String) : Throwable(message)

    /**
     * Adapter with no-op error and progress, so callers only implement success.
     */
    abstract class UploadProgressSimple : UploadProgress {
        override fun error(mgs: Pair<String, Int>) {

        }

        override fun progress(percent: Float) {
        }

    }

    /**
     * Adapter for single-file uploads: passes on only the first result, or null when the list is
     * empty.
     */
    abstract class UploadProgressSingle : UploadProgress {
        override fun success(datas: List<UploadRes>) {
            success(datas.firstOrNull())
        }

        override fun error(mgs: Pair<String, Int>) {

        }

        override fun progress(percent: Float) {
        }

        abstract fun success(data: UploadRes?)
    }

    /**
     * @param uploadInfos 文件上传信息列表。
     * @param progress 文件上传结果回调接口
     * @param isSync 同步上传为true，异步上传为false
     * @return 上传结果信息列表。
     */
    fun uploadFiles(
        uploadInfos: Array<UploadInfo>,
        progress: UploadProgress? = null,
        isSync: Boolean = false
    ): ArrayList<UploadRes>? {
        // The async branch hands off and returns null at once; results arrive only through
        // progress.
        return if (isSync) {
            uploadCore.uploadFilesSync(uploadInfos.toList(), progress)
        } else {
            uploadCore.uploadFiles(uploadInfos.toList(), progress)
            null
        }
    }

    /**
     * @param uploadInfos 文件上传信息列表。
     * @param progress 文件上传结果回调接口
     */
    fun compressPicAndUpload(
        uploadInfos: Array<UploadInfo>,
        progress: UploadProgress? = null,
        isSync: Boolean = false
    ): ArrayList<UploadRes>? {
        // Catches anything thrown inside the launched coroutine, whether from compression or from
        // starting the upload, and reports it as progress.error with code 0.
        val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                progress?.error(
                    Pair(
                        exception.message ?: "unknown error",
                        0
                    )
                )
            }
        }

        // Mutates the given UploadInfo in place. A lowercase .gif keeps its path; a null path or
        // an undecodable file throws, which aborts the whole batch.
        fun compressPicInfo(it: UploadInfo): UploadInfo {
            it.originPath = it.path
            val commpressPic = compressPic(it.path)
            if (commpressPic != null) {
                it.path = commpressPic
                return it
            } else {
                throw Throwable("compress error , this file is not image")
            }
        }

        fun upload(uploadInfos: List<UploadInfo>): ArrayList<UploadRes>? {
            return uploadFiles(uploadInfos.toTypedArray(), progress, isSync)
        }

        if (isSync) {
            // Compression runs one file after another on the caller's thread, and a failure is
            // thrown to the caller.
            return upload(uploadInfos.map {
                compressPicInfo(it)
            })
        } else {
            // One async job per file; if any job fails, awaitAll throws, upload is skipped and the
            // handler reports the error.
            GlobalScope.launch(handler) {
                val uploadResList = uploadInfos.map {
                    async {
                        compressPicInfo(it)
                    }
                }.awaitAll()
                upload(uploadResList)
            }
            return null
        }
    }


    /**
     * 压缩图片
     * 返回压缩后的临时文件路径，gif 原样返回，无法解码时返回 null
     */
    @Synchronized
    @Throws(IOException::class)
    fun compressPic(
        path: String?,
        maxSideSize: Int = 2048,
        quality: Int = 75,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.WEBP,
    ): String? {
        // Local copy, so the tall-image limit below does not change the parameter.
        var maxSideSize = maxSideSize
        path ?: return null
        if (path.endsWith(".gif")) return path
        var source: Bitmap? = BitmapFactory.decodeFile(path)
        source ?: return null
        val srcWidth = source.width
        val srcHeight = source.height
        // Only oversized images are scaled, but every decoded image is re-encoded. Example:
        // 4000x3000 gives scale 2048/4000 = 0.512, so the result is 2048x1536.
        if (srcWidth > maxSideSize || srcHeight > maxSideSize) {
            val ratio = srcHeight.toFloat() / srcWidth
            // Very tall images get a larger limit of 75% of their height, capped at 20000.
            // Example: 1000x4000 has ratio 4, so the limit becomes 3000 and scale 0.75, giving
            // 750x3000.
            if (ratio > 2.3333333f) {
                maxSideSize = (srcHeight * 0.75).toInt()
                if (maxSideSize > 20000) {
                    maxSideSize = 20000
                }
            }
            val maxSide = max(srcWidth, srcHeight)
            val scale: Float = maxSideSize.toFloat() / maxSide
            val matrix = Matrix()
            matrix.postScale(scale, scale)
            val new = Bitmap.createBitmap(source, 0, 0, srcWidth, srcHeight, matrix, true)
            // The source is released once the scaled copy exists.
            if (!source.isRecycled) source.recycle()
            source = new
        }
        var success = false
        // Encoding is tried with compressFormat, then PNG, then JPEG, and each failed temp file is
        // deleted before the next try.
        var targetPathFile = File.createTempFile("path", ".webp");

        var os: OutputStream = FileOutputStream(targetPathFile)
        success = source.compress(compressFormat, quality, os)!!
        if (!success) {
            os.close()
            targetPathFile.delete()
            targetPathFile = File.createTempFile("path", ".png");
            os = FileOutputStream(targetPathFile)
            success = source.compress(Bitmap.CompressFormat.PNG, quality, os)!!
        }
        if (!success) {
            os.close()
            targetPathFile.delete()
            targetPathFile = File.createTempFile("path", ".jpg");
            os = FileOutputStream(targetPathFile)
            success = source.compress(Bitmap.CompressFormat.JPEG, quality, os)!!
        }
        os.flush()
        os.close()
        source.recycle()
        // If every encoding fails, the original path is returned, so the caller uploads the source
        // file unchanged.
        return if (!success) path else targetPathFile.absolutePath;
    }
}
