package com.lanlerel.app.player

import com.getcapacitor.JSObject

/**
 * Punto comune di controllo web→nativo del player: sia il [PlayerActivity] a
 * schermo intero sia il mini-player in-app lo implementano, cosicché il ponte
 * [LaststreamPlayerPlugin] indirizzi il target attivo (il mini prevale sulla
 * Activity quando esiste). [expand]/[minimize] sono no-op di default.
 */
interface PlayerControl {
    /**
     * Each call reaches only the target chosen by PlayerHub.control(), so while a mini-player
     * exists the full-screen Activity receives none of these calls.
     */
    fun load(request: OpenRequest)
    fun setSources(sources: List<SourceItem>)
    fun addSubtitles(subtitles: List<SubtitleSource>)
    fun selectAudio(id: Int)
    fun selectSubtitle(id: Int)
    fun setSubtitleDelay(ms: Long)
    fun seekTo(sec: Double)
    fun setPlaying(play: Boolean)
    fun setRate(rate: Double)
    fun setHeading(title: String, subtitle: String)
    /**
     * Unlike the list parameters above, segments accept null, so implementations must handle null
     * as well as an empty list.
     */
    fun setSegments(segments: List<SkipSegment>?)
    /** Memorizza (o pulisce, se null) la prossima puntata. */
    fun setNextEpisode(next: NextEpisodeInfo?)
    /** Memorizza (o pulisce, se null) le puntate della stagione. */
    fun setEpisodes(data: EpisodesData?)
    /** Espande il mini a player a schermo intero; false se no-op. */
    fun expand(): Boolean = false
    /** Riduce il player a schermo intero a mini; false se no-op. */
    fun minimize(): Boolean = false
    fun closeSilently()
    fun stateJson(): JSObject
}
