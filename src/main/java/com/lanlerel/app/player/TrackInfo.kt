/*
 * Describes a track by integer id, name and language, unselected by default.
 */
package com.lanlerel.app.player

data class TrackInfo(
    val id: Int,
    val name: String,
    val lang: String,
    val selected: Boolean = false
)
