/*
 * Pairs a subtitle URL with its language and display label.
 */
package com.lanlerel.app.player

data class SubtitleSource(
    val url: String,
    val lang: String,
    val label: String
)
