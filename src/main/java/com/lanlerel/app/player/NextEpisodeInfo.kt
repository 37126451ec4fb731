/*
 * Holds the next episode's title and optional still, which OpenRequest.parseNext builds from JSON.
 */
package com.lanlerel.app.player

data class NextEpisodeInfo(
    val title: String,
    val still: String?
)
