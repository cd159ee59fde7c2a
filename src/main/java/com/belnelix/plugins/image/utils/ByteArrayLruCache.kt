/*
 * Caches byte arrays by key, bounded by their total byte length.
 */
package com.belnelix.plugins.image.utils

import android.util.LruCache

class ByteArrayLruCache(maxSize: Int) : LruCache<String, ByteArray>(maxSize) {
    override fun sizeOf(key: String, value: ByteArray?): Int = value?.size?: 0
}
