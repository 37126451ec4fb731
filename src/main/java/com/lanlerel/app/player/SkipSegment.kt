/*
 * Describes one skippable span by kind, start and end, optionally inferred.
 */
package com.lanlerel.app.player

data class SkipSegment(
    val kind: String,
    val start: Double,
    val end: Double,
    val inferred: Boolean = false,
    val confidence: Double? = null
)
