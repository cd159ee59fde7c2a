/*
 * Converts images to and from data-URI strings of the form data:image/<ext>;base64,<payload>.
 * imageToBase64 reads a local file and builds that string, and stringToBitmap decodes the part
 * after the first comma back into a Bitmap. The two share no state and can be called in any order.
 */
package com.belnelix.plugins.image.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Base64

import java.io.File
import java.io.FileInputStream
import java.io.IOException

object Base64Utils {
    /**
     * base转bitmap
     */
    fun stringToBitmap(string: String): Bitmap? {
        // 将字符串转换成Bitmap类型
        var bitmap: Bitmap? = null

        try {
            // Any decoding error is caught and yields null, including a string with no comma,
            // where array[1] is out of range.
            val array = string.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val bitmapArray = Base64.decode(array[1], Base64.DEFAULT)

            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

    /**
     * 图片转成string
     *
     * @param path 传入的图片路径
     * @return 图片的base64编码
     */
    fun imageToBase64(path: String): String? {
        if (TextUtils.isEmpty(path)) {
            return null
        }
        var imgFile = path
        // Only the localhost file prefix is removed, wherever it appears. IO errors are not caught
        // here and reach the caller, though the finally block still closes the stream.
        if (imgFile.contains("http://localhost/file://")) {
            imgFile = imgFile.replace("http://localhost/file://", "")
        }

        var inputStream: FileInputStream? = null
        val stringBuilder = StringBuffer()
        try {
            val file = File(imgFile)
            inputStream = FileInputStream(file)

            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes)
            val imgBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The text after the last dot becomes the MIME subtype, so photo.jpg gives
            // data:image/jpg;base64,... and a name with no dot uses the whole name.
            val suffixName = file.name.substring(file.name.lastIndexOf(".") + 1)
            return stringBuilder.append("data:image/").append(suffixName).append(";base64,").append(imgBase64).toString()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}
