/*
 * Copies a fixed set of EXIF tags from one image file onto another and writes them into the target
 * file. The tags cover orientation, capture time, camera settings and GPS position.
 */
package com.belnelix.plugins.image.utils

import androidx.exifinterface.media.ExifInterface

import java.io.IOException

object ExifUtils {
    /**
     * Only these tags travel. A tag missing on the source leaves the target's own value of that
     * tag untouched.
     */
    private val tags = arrayOf(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_ISO_SPEED_RATINGS,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP,
    )

    /**
     * Copies the EXIF tags of the image at fromPath onto the image at toPath. A file whose format
     * can't hold EXIF is left as it is.
     */
    fun saveExif(fromPath: String, toPath: String) {
        // Errors are only printed, so callers can't tell a failed copy from one that worked.
        try {
            val from = ExifInterface(fromPath)
            val to = ExifInterface(toPath)
            for (tag in tags) {
                from.getAttribute(tag)?.let { to.setAttribute(tag, it) }
            }
            // The target is rewritten once, after every tag is set; until then the changes exist
            // only in memory.
            to.saveAttributes()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
    }
}
