/*
 * Writes bitmaps as PNG files and can ask the media scanner to index them. saveBitmapToCache
 * targets the app cache directory without a scan. Both return the absolute path on success, or
 * null when encoding or writing fails.
 */
package com.belnelix.plugins.image.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    fun saveBitmapToCache(context: Context, bitCache: Bitmap): String? {
        val path = context.cacheDir.absolutePath

        return saveBitmapToFile(path, bitCache, context, false)
    }

    /**
     * 保存bitmap到制定路径
     */
    fun saveBitmapToFile(path: String, bitCache: Bitmap, context: Context, isNotify: Boolean): String? {
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The name carries the current time in milliseconds.
        val fileName = "Belnelix_" + System.currentTimeMillis() + ".png"

        val file = File(path, fileName)

        try {
            FileOutputStream(file).use { out ->
                if (!bitCache.compress(Bitmap.CompressFormat.PNG, 100, out)) return null
                out.flush()
            }

            if(isNotify) {
                //发送广播通知图库更新 保存到相册
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                val uri = Uri.fromFile(file)
                intent.data = uri
                context.sendBroadcast(intent)
            }

            return file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    //ByteArrayInputStream是取数据输入流
    fun outPutToInput(outputStream: ByteArrayOutputStream): ByteArrayInputStream {

        // toByteArray copies the written bytes, so later writes to outputStream do not show up in
        // the returned stream.
        val bytes = outputStream.toByteArray()
        return ByteArrayInputStream(bytes)
    }
}
