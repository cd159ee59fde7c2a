/*
 * Wraps one OkHttpClient for two calls: a JSON POST to the signature service and a PUT of a file
 * to the UPYUN endpoint. post() runs synchronously and adds publicParams to the query string;
 * sigtures() builds on it. upLoad() only prepares a Call, so the caller executes or enqueues it
 * and gets progress through ProgressRequestBody.
 */
package com.upyun.library

import android.net.Uri
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.upyun.library.bean.SignatureReq
import com.upyun.library.bean.SignatureRes
import com.upyun.library.bean.SignatureUploadInfo
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class Http(var publicParams: Map<String, String>) {
    private val mHttpClient: OkHttpClient
    /**
     * Blocks the calling thread until the response arrives. It returns the body text, or null when
     * there is no body, whatever the HTTP status.
     */
    fun post(url: String, json: String, token: String): String? {
        val urlBuilder = Uri.parse(url).buildUpon()
        for ((key, value) in publicParams) {
            urlBuilder.appendQueryParameter(key, value)
        }
        val build = Request.Builder()
            .url(urlBuilder.build().toString())
            .addHeader("Authorization", "_token $token")
            .post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), json)).build()
        val response = mHttpClient.newCall(build).execute()
        return response.body()?.string()
    }


    /**
     * Pairs a parsed payload with the service's own code field; res is null whenever errorCode is
     * not 200.
     */
    data class MutableRes<T>(val res: T?, val errorCode: Int)

    fun sigtures(signatureReqs : List<SignatureReq>?, token : String): MutableRes<SignatureRes> {
        val json = JSON.toJSONString(signatureReqs)
        val parseObject: JSONObject = JSON.parseObject(post( URL_SIGNATURE, json, token))
        /**
         * The status checked is the "code" field in the JSON body, not the HTTP status; a missing
         * field reads as 0.
         */
        val code = parseObject.getIntValue("code")
        if (code != 200) {
            return MutableRes(null, code)
        }
        /**
         * On success, the "data" object is mapped onto SignatureRes.
         */
        val res = parseObject.getJSONObject("data").toJavaObject(SignatureRes::class.java)
        return MutableRes(res, code)
    }

    fun upLoad(
        uploadInfo: SignatureUploadInfo,
        progress: ProgressRequestBody.ProgressListener? = null
    ): Call {
        val mediaType = MediaType.parse(uploadInfo.mediaTYpe)
        val file = File(uploadInfo.localPath)
        // The URL is the base endpoint followed directly by bucket and path, with no separator
        // added between them.
        val url = "$URL_UPYUN${uploadInfo.bucket}${uploadInfo.path}"
        val body: RequestBody = ProgressRequestBody(mediaType, file, progress)
        val build = Request.Builder()
            .url(url)
            .addHeader("Authorization", uploadInfo.signature)
            .addHeader("Content-MD5", uploadInfo.md5)
            .addHeader("Date", uploadInfo.date)
            .put(body).build()
        return mHttpClient.newCall(build)
    }

    companion object {
        private const val URL_SIGNATURE: String = "https://api.upload-service.example/resource/signature";
        private const val URL_UPYUN: String = "https://v0.api.upyun.com/";
    }

    /**
     * Long write and read timeouts allow large uploads. One client is built per Http instance and
     * shared by all its requests.
     */
    init {
        mHttpClient = OkHttpClient.Builder()
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .connectTimeout(1, TimeUnit.MINUTES)
            .build()
    }
}
