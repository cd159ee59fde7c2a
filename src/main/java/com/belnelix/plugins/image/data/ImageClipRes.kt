/*
 * Serializable record pairing a Transform with integer dimensions and an optional path.
 */
package com.belnelix.plugins.image.data

import kotlinx.serialization.Serializable

@Serializable
data class ImageClipRes(
    val transform: Transform,
    val width: Int,
    val height: Int,
    val path: String?
)
