/*
 * Serializable holder of a position, rotation and scale as floats.
 */
package com.belnelix.plugins.image.data

import kotlinx.serialization.Serializable

@Serializable
data class Transform(
    val x: Float,
    val y: Float,
    val rotate: Float,
    val scale: Float
)
