/*
 * Uploads local files in two phases: each file is hashed and typed into a signature request,
 * requests sharing a token are posted together to the signature endpoint, and each returned
 * signature then drives one multipart upload of its file. uploadFilesSync runs the whole pipeline
 * on the calling thread and reports through the optional progress callback. uploadFiles runs the
 * same pipeline on the IO dispatcher and sends thrown errors to that callback. Signatures are
 * paired with their files by list position, so the server's answer must keep the request order.
 */
package com.upyun.library

import android.os.Build

import com.alibaba.fastjson.JSON
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.result.Result
import com.upyun.library.bean.FileType
import com.upyun.library.bean.MimeType
import com.upyun.library.bean.SignatureReq
import com.upyun.library.bean.UploadInfo
import com.upyun.library.bean.UploadRes
import com.upyun.library.bean.UploadSignature

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * publicParams is sent as headers on every signature request.
 */
class UploadCore(val publicParams: Map<String, String>) {
    companion object {
        private const val URL_SIGNATURE = "https://api.upload.example/resource/v2/signature"
        private const val URL_UPYUN = "https://v0.api.upyun.com/"
    }

    fun uploadFileSync(
        uploadFile: UploadInfo,
        progress: CyUpload.UploadProgress?
    ): UploadRes? {
        return uploadFilesSync(arrayListOf(uploadFile), progress)?.firstOrNull()
    }


    fun uploadFile(
        uploadFile: UploadInfo,
        progress: CyUpload.UploadProgress?
    ) {
        uploadFiles(arrayListOf(uploadFile), progress)
    }

    fun uploadFiles(
        uploadInfoList: List<UploadInfo>, progress: CyUpload.UploadProgress?
    ) {
        // Any throwable from the pipeline, including a failed upload, reaches the callback here
        // with code 0.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            progress?.error(Pair(throwable.message ?: "未知错误", 0))
        }

        GlobalScope.launch(exceptionHandler) {
            withContext(Dispatchers.IO) {
                uploadFilesSync(uploadInfoList, progress)
            }
        }

    }

    fun uploadFilesSync(
        uploadInfoList: List<UploadInfo>,
        progress: CyUpload.UploadProgress?
    ): ArrayList<UploadRes>? {
        // Each distinct token gets one signature call, since the token goes into that call's
        // Authorization header.
        val tokenUploadMap = hashMapOf<String, ArrayList<UploadInfo>>()
        //按照接口要求分类
        for (ele in uploadInfoList) {
            val list = tokenUploadMap[ele.token] ?: arrayListOf()
            list.add(ele)
            tokenUploadMap[ele.token] = list
        }
        //获取所有签名
        val sigtures = tokenUploadMap.map {
            val pair = sigtures(it.value, it.key)
            val signatures = pair.first
            val code = pair.second
            if (code == 200) {
                signatures
            } else {
                progress?.error(Pair("signatures error code: $code", code))
                // Because map is inline, this return leaves uploadFilesSync itself. One failing
                // token group stops everything, and signatures already fetched are never uploaded.
                return null
            }
        }

        val list = kotlin.collections.arrayListOf<UploadRes>()
        var progressValue = 0.0f
        sigtures.map {
            it?.map {
                val pair = upload(it)
                val resPair = pair.first
                val signature = pair.second
                if (resPair.second.statusCode == 200) {
                    // Progress counts finished files over all inputs, so with three files the
                    // callback sees about 0.33, 0.67 and then 1.0.
                    progressValue++
                    progress?.progress(progressValue / uploadInfoList.size.toFloat())
                    UploadRes(signature.successUrl, signature.localPath, signature.originPath)
                } else {
                    // A non-200 status throws, so the sync caller gets an exception rather than
                    // null, and success is not called.
                    throw Throwable("upload error ${resPair.third.get()}")
                }

            }
        }.forEach {
            it?.let(list::addAll)
        }

        progress?.success(list)
        return list
    }

    fun upload(signature: UploadSignature)
            : Pair<Triple<Request, Response, Result<String, FuelError>>, UploadSignature> {
        val fuel = Fuel.upload(signature.url)
        fuel.header(signature.headers)
            .header("Content-Type", "multipart/form-data; boundary=${UUID.randomUUID()}")
        val parts = signature.formData.map {
            InlineDataPart(content = it.value, name = it.key, contentType = "")
        }
        // Form fields are added ahead of the file part. The file goes under the field name from
        // the signature, with the filename blob.
        fuel.add(
            *parts.toTypedArray(),
            FileDataPart(
                file = File(signature.localPath),
                name = signature.name,
                filename = "blob"
            )
        )
        val result = fuel.responseString()
        return Pair(result, signature)
    }

    fun sigtures(
        signatureReqs: List<UploadInfo>,
        token: String
    ): Pair<List<UploadSignature>?, Int> {
        val reqJsonText = JSON.toJSONString(signatureReqs.map(::toSignature))
        val fuelRes = Fuel.post(URL_SIGNATURE)
            .jsonBody(reqJsonText)
            .header(publicParams)
            .appendHeader("Authorization", "_token $token")
            .responseString()
        // get() throws the FuelError when the request itself failed, so network errors propagate
        // instead of yielding a code.
        val jsonObject = JSON.parseObject(fuelRes.third.get())
        val code = jsonObject.getIntValue("code")
        if (code != 200) {
            return Pair(null, code)
        }
        val signatures =
            jsonObject.getJSONArray("data").toJavaList(UploadSignature::class.java)

        // Signatures are matched to requests by index, so each one takes the local and origin
        // paths of the file at the same position.
        signatures?.forEachIndexed { index, uploadSignature ->
            uploadSignature.localPath = signatureReqs[index].path
            uploadSignature.originPath = signatureReqs[index].originPath
        }
        return Pair(signatures, code)
    }

    private fun toSignature(uploadInfo: UploadInfo): SignatureReq {
        val chars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
        val mimeType = getMimeType(uploadInfo.path)
        val file = File(uploadInfo.path)
        // The whole file is read into memory to hash it.
        val fileBody = file.readBytes()
        val md5 = md5(chars, fileBody)
        // With businessId 42 and a PNG, the name is 42/ followed by the 32-char hex MD5 and .png.
        val name = "${uploadInfo.businessId}/${md5}.${mimeType.ext}"
        // type keeps the text before the slash, so image/png gives image, while the fallback
        // application stays application.
        return SignatureReq(
            business = uploadInfo.business,
            type = mimeType.mime.split("/").firstOrNull(),
            name = name,
            hash = md5,
            path = uploadInfo.path,
            mime = mimeType.mime,
            fileSize = file.length(),
            originPath = uploadInfo.originPath
        )
    }

    //  取md5值
    private fun md5(chars: CharArray, data: ByteArray): String {
        val md =
            MessageDigest.getInstance("MD5")
        md.update(data)
        val mds = md.digest() //16位
        val j = mds.size //16
        val str = CharArray(j * 2) //32位
        var k = 0
        for (i in 0 until j) {
            val byte0 = mds[i]
            // Masking after ushr drops the sign extension. For byte 0xA3, the high nibble gives a
            // and the low nibble gives 3.
            str[k++] = chars[byte0.toInt().ushr(4) and 0xF]
            str[k++] = chars[byte0.toInt() and 0xF]
        }
        return String(str)
    }

    private fun getMimeType(path: String): MimeType {
        val extension = File(path).extension
        val fileMimeType = FileMimeType(path).mimeType
        // System probing is tried only when FileMimeType finds no type. API 26 and up uses
        // Files.probeContentType, and older versions use the URL connection's content type.
        if (fileMimeType == null) {
            val file = File(path)
            val mimeType = if (Build.VERSION.SDK_INT >= 26) {
                Files.probeContentType(file.toPath())
            } else {
                // The connection opens the file to read its type; its stream is closed here.
                file.toURI().toURL().openConnection().run { contentType.also { getInputStream().close() } }
            }
            if (mimeType != null) {
                // Only the four image types get their own FileType, and every other probed type
                // counts as text.
                val fileType = when (mimeType) {
                    "image/jpeg" -> FileType.CYMimeTypeFileTypeJpg
                    "image/png" -> FileType.CYMimeTypeFileTypePng
                    "image/gif" -> FileType.CYMimeTypeFileTypeGif
                    "image/webp" -> FileType.CYMimeTypeFileTypeWebp
                    else -> FileType.CYMimeTypeFileTypeText
                }
                return MimeType(mimeType, extension, fileType)
            }
        }
        // If neither lookup yields a type, the bare mime application is used with the file's own
        // extension.
        return fileMimeType ?: MimeType("application", extension, FileType.CYMimeTypeFileTypeText)
    }
}
