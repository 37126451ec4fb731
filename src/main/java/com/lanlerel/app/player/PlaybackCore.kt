package com.lanlerel.app.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Cœur de lecture sur libVLC : ouvre une [OpenRequest], choisit une fois l'audio et les
 * sous-titres préférés, et publie son état et ses événements par [PlayerHub.emit]. Sa sortie
 * vidéo s'attache à une seule vue à la fois et peut passer d'une vue à l'autre.
 */
class PlaybackCore(context: Context) {
    private val vlc = LibVLC(context.applicationContext)
    private val player = MediaPlayer(vlc)
    private var media: Media? = null
    private var view: VLCVideoLayout? = null
    private var preferencesApplied = false
    private var lastTimeEmit = 0L

    /** Sous-titres ajoutés comme esclaves, dans l'ordre d'ajout. */
    private var slaves = emptyList<SubtitleSource>()

    /** Requête en cours ; titre, segments, suite, épisodes et sources y sont tenus à jour. */
    var request: OpenRequest? = null
        private set

    init {
        player.setEventListener { onEvent(it) }
    }

    val position: Double get() = player.time.coerceAtLeast(0) / 1000.0
    val duration: Double get() = player.length.coerceAtLeast(0) / 1000.0
    val playing: Boolean get() = player.isPlaying
    val rate: Double get() = player.rate.toDouble()
    val subtitleDelayMs: Long get() = player.spuDelay / 1000

    /** Remplace le média : URL avec son cache réseau, en-têtes que libVLC sait passer, sous-titres. */
    fun open(req: OpenRequest) {
        request = req
        preferencesApplied = false
        lastTimeEmit = 0L
        val m = Media(vlc, Uri.parse(req.url))
        m.addOption(":network-caching=${req.networkCachingMs}")
        if (req.startPosition > 0) m.addOption(":start-time=${req.startPosition}")
        for ((name, value) in req.headers) when {
            name.equals("User-Agent", true) -> m.addOption(":http-user-agent=$value")
            name.equals("Referer", true) -> m.addOption(":http-referrer=$value")
        }
        player.media = m
        media?.release()
        media = m
        slaves = emptyList()
        addSubtitles(req.subtitles)
        player.play()
    }

    fun setSources(sources: List<SourceItem>) = edit { copy(sources = sources) }
    fun setHeading(title: String, subtitle: String) = edit { copy(title = title, subtitle = subtitle) }
    fun setSegments(segments: List<SkipSegment>?) = edit { copy(skipSegments = segments.orEmpty()) }
    fun setNextEpisode(next: NextEpisodeInfo?) = edit { copy(nextEpisode = next) }
    fun setEpisodes(data: EpisodesData?) = edit { copy(episodes = data) }

    private fun edit(change: OpenRequest.() -> OpenRequest) {
        request = request?.change()
    }

    fun addSubtitles(list: List<SubtitleSource>) {
        for (s in list) player.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(s.url), false)
        slaves = slaves + list
    }

    fun setPlaying(play: Boolean) = if (play) player.play() else player.pause()

    fun seekTo(sec: Double) {
        player.setTime((sec.coerceAtLeast(0.0) * 1000).toLong())
    }

    fun setRate(rate: Double) {
        player.rate = rate.toFloat()
    }

    fun selectAudio(id: Int) {
        player.setAudioTrack(id)
    }

    /** Un id négatif coupe les sous-titres. */
    fun selectSubtitle(id: Int) {
        player.setSpuTrack(if (id < 0) -1 else id)
    }

    /** libVLC compte le décalage en microsecondes. */
    fun setSubtitleDelay(ms: Long) {
        player.setSpuDelay(PlayerLogic.clampDelayMs(ms) * 1000)
    }

    fun audioTracks(): List<TrackInfo> = player.audioTracks.orEmpty().filter { it.id >= 0 }
        .map { TrackInfo(it.id, it.name, PlayerLogic.langFromTrackName(it.name), it.id == player.audioTrack) }

    /** Les dernières pistes de texte sont les esclaves ajoutés : leur langue et leur libellé viennent de la requête. */
    fun subtitleTracks(): List<TrackInfo> {
        val spu = player.spuTracks.orEmpty().filter { it.id >= 0 }
        val firstSlave = spu.size - slaves.size
        return spu.mapIndexed { i, t ->
            val s = slaves.getOrNull(i - firstSlave)
            if (s != null) TrackInfo(t.id, s.label.ifBlank { t.name }, PlayerLogic.normalizeLang(s.lang), t.id == player.spuTrack)
            else TrackInfo(t.id, t.name, PlayerLogic.langFromTrackName(t.name), t.id == player.spuTrack)
        }
    }

    /** Libellé d'une piste, avec le codec et les canaux que le média déclare pour elle. */
    fun trackLabel(t: TrackInfo): String {
        val m = media
        val track = if (m == null) null else (0 until m.trackCount).map { m.getTrack(it) }.firstOrNull { it.id == t.id }
        return PlayerLogic.trackLabel(t.lang, t.name, track?.codec.orEmpty(), (track as? IMedia.AudioTrack)?.channels ?: 0)
    }

    /** Au premier démarrage d'un média : la langue audio préférée (jamais une autre), puis le sous-titre par défaut. */
    private fun applyPreferences() {
        val req = request ?: return
        if (preferencesApplied) return
        preferencesApplied = true
        val audio = audioTracks()
        val chosen = PlayerLogic.pickAudio(audio, req.preferredAudioLang)
        if (chosen != null) player.setAudioTrack(chosen.id)
        val audioLang = (chosen ?: audio.firstOrNull { it.selected })?.lang.orEmpty()
        val sub = PlayerLogic.defaultSubtitle(subtitleTracks(), req.preferredSubLang, audioLang, req.subMode)
        player.setSpuTrack(sub?.id ?: -1)
    }

    private fun onEvent(e: MediaPlayer.Event) {
        when (e.type) {
            MediaPlayer.Event.Playing -> {
                applyPreferences()
                PlayerHub.emit("play", JSObject().put("position", position))
            }
            MediaPlayer.Event.Paused -> PlayerHub.emit("pause", JSObject().put("position", position))
            MediaPlayer.Event.EndReached -> PlayerHub.emit("ended")
            MediaPlayer.Event.EncounteredError -> PlayerHub.emit("error", JSObject().put("url", request?.url))
            MediaPlayer.Event.TimeChanged -> {
                val now = SystemClock.uptimeMillis()
                if (PlayerLogic.shouldEmit(now, lastTimeEmit, TIME_EVERY_MS)) {
                    lastTimeEmit = now
                    PlayerHub.emit("timeupdate", JSObject().put("position", e.timeChanged / 1000.0).put("duration", duration))
                }
            }
        }
    }

    fun stateJson(): JSObject = JSObject()
        .put("url", request?.url)
        .put("position", position)
        .put("duration", duration)
        .put("playing", playing)
        .put("rate", rate)
        .put("audioTracks", json(audioTracks()))
        .put("subtitleTracks", json(subtitleTracks()))
        .put("subtitleDelay", subtitleDelayMs)

    private fun json(tracks: List<TrackInfo>) = JSArray().apply {
        for (t in tracks) put(JSObject().put("id", t.id).put("name", t.name).put("lang", t.lang).put("selected", t.selected))
    }

    /** Une seule vue à la fois : attacher ailleurs détache d'abord l'ancienne. */
    fun attach(layout: VLCVideoLayout) {
        if (view === layout) return
        if (view != null) player.detachViews()
        player.attachViews(layout, null, true, false)
        view = layout
    }

    /** Détache la sortie vidéo si elle est sur [layout]. */
    fun detach(layout: VLCVideoLayout) {
        if (view !== layout) return
        player.detachViews()
        view = null
    }

    fun release() {
        player.detachViews()
        view = null
        player.release()
        media?.release()
        media = null
        vlc.release()
    }

    companion object {
        /** Écart minimal entre deux événements « timeupdate ». */
        const val TIME_EVERY_MS = 500L
    }
}
