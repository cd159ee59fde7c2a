package com.belnelix.plugins.image.utils

import android.net.Uri

import com.belnelix.plugins.image.BelnelixImage

object UrlUtils {
    //remove http://localhost/file://

    fun replaceFilePrefix(url: String?): String? {
        if (url == null) {
            return null
        }

        if (url.startsWith("http://localhost/file://")) {
            return url.replace("http://localhost/file://", "")
        }

        return url
    }

    //remove http://localhost/file:// and params query

    fun getRealPath(url: String?): String? {
        if (url == null) {
            return null
        }

        if (url.startsWith("http://localhost/file://")) {
            return Uri.parse(url.replace("http://localhost/file://", "")).path
        }

        return Uri.parse(url).path
    }

    // 从__c查询参数中解析压缩请求

    fun getCompressReq(url: String): BelnelixImage.Data.CompressReq? {
        // Returns null when __c is absent; otherwise its value is decoded as CompressReq JSON.
        val queryParameter: String? = Uri.parse(url).getQueryParameter("__c")

        return if (queryParameter != null) {
            JsonUtil.decode(BelnelixImage.Data.CompressReq.serializer(), queryParameter)
        } else null
    }
}
