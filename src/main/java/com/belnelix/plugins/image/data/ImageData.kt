/*
 * Mutable serializable image record whose fields are all nullable; only coverPath has a default
 * value, null.
 */
package com.belnelix.plugins.image.data

import kotlinx.serialization.Serializable

@Serializable
data class ImageData(
    var originPath: String?,
    var path: String?,
    var width: Int?,
    var height: Int?,
    var createTime: Long?,
    var coverPath: String? = null
)
