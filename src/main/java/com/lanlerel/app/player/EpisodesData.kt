package com.lanlerel.app.player

/** Grille épisodes : saisons, saison affichée par défaut et épisodes. */
data class EpisodesData(val seasons: List<SeasonInfo>, val current: Int, val items: List<EpisodeItem>)
