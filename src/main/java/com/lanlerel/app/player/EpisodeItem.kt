package com.lanlerel.app.player

/** Un épisode de la grille ; progress va de 0 à 1, still est null si absent. */
data class EpisodeItem(
    val season: Int,
    val episode: Int,
    val title: String,
    val still: String?,
    val durationMin: Int,
    val watched: Boolean,
    val progress: Double,
    val current: Boolean,
    val aired: Boolean
)
