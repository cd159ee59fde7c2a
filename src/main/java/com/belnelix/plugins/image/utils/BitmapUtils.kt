/*
 * Shrinks and re-encodes image files, keeping the resulting bytes in one shared in-memory LRU
 * cache. compressPic builds a key from the path and its settings and returns a cached result if
 * there is one. Otherwise it decodes, downscales, compresses and stores the bytes.
 * getCacheOrPutCache caches raw file bytes under the bare path, so its entries never share a key
 * with compressPic's.
 */
package com.belnelix.plugins.image.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

object BitmapUtils {
    //2、创建LruCache
    // 根据实际情况对可使用的内存进行划分，该处分配50M内存
    private val maxCacheSize = 50 * 1024 * 1024

    private val lruCache = ByteArrayLruCache(maxCacheSize)


    fun putCache(cacheName: String, byteArray: ByteArray) {
        lruCache.put(cacheName, byteArray)
    }

    fun getCache(cacheName: String?): ByteArray? {
        if (cacheName == null) {
            return null
        }

        val byteArray = lruCache.get(cacheName)
        // An empty array counts as a miss, and its entry is dropped.
        if (byteArray != null && byteArray.isNotEmpty()) {
            return byteArray
        } else {
            lruCache.remove(cacheName)
            return null
        }
    }

    @Synchronized
    fun compressPic(path: String?, maxSideSize: Int = 2048, quality: Int = 75, compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.WEBP): ByteArray? {
        if (path == null) {
            return null
        }
        // Example: /a.jpg with the defaults gives the key /a.jpg204875WEBP.
        val cacheName = path + maxSideSize + quality + compressFormat.name
        var cache = getCache(cacheName)
        if (cache != null) {
            return cache
        }
        // GIFs are returned as raw file bytes and are never stored in the cache.
        if (path.endsWith(".gif")) {
            cache = File(path).readBytes()
            return cache
        }

        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        val localWidth = bitmap.width
        val localHeight = bitmap.height

        var mBitmap = bitmap
        if (localWidth > maxSideSize || localHeight > maxSideSize) {
            var realMaxSideSize = maxSideSize
            // 长图按高度的3/4缩放
            if (localHeight.toFloat() / localWidth > 7 / 3F) {
                realMaxSideSize = (localHeight * 0.75).toInt()
            }

            val scaleFactor: Float = realMaxSideSize.toFloat() / max(localWidth, localHeight)
            val matrix = Matrix()
            matrix.postScale(scaleFactor, scaleFactor)
            mBitmap = Bitmap.createBitmap(bitmap, 0, 0, localWidth, localHeight, matrix, true)
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

        val outputStream = ByteArrayOutputStream()

        val compress = mBitmap.compress(compressFormat, quality, outputStream)
        outputStream.flush()
        // If encoding fails, the original file bytes are returned and nothing is cached.
        if (!compress) {
            return File(path).readBytes()
        }

        mBitmap.recycle()
        val byteArray = outputStream.toByteArray()

        val mutByteArray = outputStream.toByteArray()

        putCache(cacheName, mutByteArray)
        return byteArray
    }

    fun getCacheOrPutCache(realPath: String): ByteArray {
        val cacheOrPutCache: ByteArray? = getCache(realPath)

        if (cacheOrPutCache != null) {
            return cacheOrPutCache
        }

        val byteArray = File(realPath).readBytes()
        putCache(realPath, byteArray)
        return byteArray
    }
}
