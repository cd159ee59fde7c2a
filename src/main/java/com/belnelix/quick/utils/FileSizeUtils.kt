/*
 * Sums file sizes on disk under a path.
 */
package com.belnelix.quick.utils

import java.io.File

object FileSizeUtils {
    /**
     * The size in bytes of the file at filePath, or of all files under it when it is a folder.
     */
    fun getAutoFileOrFilesSize(filePath: String): Long {
        // walk yields the start path itself, so a plain file counts once and a missing path totals
        // 0.
        return File(filePath).walk().filter { it.isFile }.sumOf { it.length() }
    }
}
