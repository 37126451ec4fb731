package com.lanlerel.app.player

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.getcapacitor.JSObject
import com.lanlerel.app.R
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Mini-player in-app : adotta il [PlaybackCore] in corso e lo mostra in una scheda sopra il
 * contenuto dell'activity ospite (la pagina resta utilizzabile), con lettura/pausa, espandi e chiudi.
 */
class MiniPlayer private constructor(private val host: Activity, private val core: PlaybackCore) : PlayerControl {
    private val ui = UiKit(host)
    private val video = VLCVideoLayout(host)
    private val play = ui.iconButton(R.drawable.ic_play, "Lecture", 40, 22) { core.setPlaying(!core.playing) }
    private val card = FrameLayout(host).apply {
        background = ui.round(Tokens.SURFACE, 14f, Tokens.LINE, 1)
        addView(video, FrameLayout.LayoutParams(ui.dp(288), ui.dp(162)))
        addView(LinearLayout(host).apply {
            setBackgroundColor(Tokens.SCRIM)
            addView(play)
            addView(ui.iconButton(R.drawable.ic_pip, "Agrandir", 40, 22) { expand() })
            addView(ui.iconButton(R.drawable.ic_close, "Fermer", 40, 22) {
                closeSilently()
                PlayerHub.emit("close")
            })
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
    }

    init {
        host.findViewById<ViewGroup>(android.R.id.content).addView(card, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END,
        ).apply { setMargins(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16)) })
        core.attach(video)
        PlayerHub.mini = this
        PlayerHub.listener = { _, _ -> refresh() }
        refresh()
    }

    private fun refresh() {
        (play.getChildAt(0) as ImageView).setImageResource(if (core.playing) R.drawable.ic_pause else R.drawable.ic_play)
    }

    /** Retire la scheda e la sua uscita video. */
    private fun remove() {
        (card.parent as? ViewGroup)?.removeView(card)
        core.detach(video)
        if (PlayerHub.mini === this) {
            PlayerHub.mini = null
            PlayerHub.listener = null
        }
    }

    /** L'Activity a schermo intero riprende lo stesso core. */
    override fun expand(): Boolean {
        if (!PlayerHub.machine.expand()) return false
        remove()
        PlayerHub.adopt = true
        host.startActivity(Intent(host, PlayerActivity::class.java))
        PlayerHub.emit("mode", JSObject().put("mode", "full"))
        return true
    }

    override fun closeSilently() {
        PlayerHub.machine.close()
        remove()
        if (PlayerHub.core === core) PlayerHub.core = null
        core.release()
    }

    override fun load(request: OpenRequest) = core.open(request)
    override fun setSources(sources: List<SourceItem>) = core.setSources(sources)
    override fun addSubtitles(subtitles: List<SubtitleSource>) = core.addSubtitles(subtitles)
    override fun selectAudio(id: Int) = core.selectAudio(id)
    override fun selectSubtitle(id: Int) = core.selectSubtitle(id)
    override fun setSubtitleDelay(ms: Long) = core.setSubtitleDelay(ms)
    override fun seekTo(sec: Double) = core.seekTo(sec)
    override fun setPlaying(play: Boolean) = core.setPlaying(play)
    override fun setRate(rate: Double) = core.setRate(rate)
    override fun setHeading(title: String, subtitle: String) = core.setHeading(title, subtitle)
    override fun setSegments(segments: List<SkipSegment>?) = core.setSegments(segments)
    override fun setNextEpisode(next: NextEpisodeInfo?) = core.setNextEpisode(next)
    override fun setEpisodes(data: EpisodesData?) = core.setEpisodes(data)
    override fun stateJson(): JSObject = core.stateJson()

    companion object {
        /** Il core dell'Activity passa in una scheda sopra [host]. */
        fun show(host: Activity, core: PlaybackCore) = MiniPlayer(host, core)

        /** L'utente lascia l'app mentre il mini suona: schermo intero, poi Picture-in-Picture. */
        @JvmStatic
        fun onHostLeaving(activity: Activity) {
            val mini = PlayerHub.mini ?: return
            if (!mini.core.playing) return
            PlayerHub.enterPipOnStart = true
            if (!mini.expand()) PlayerHub.enterPipOnStart = false
        }

        @JvmStatic
        fun onHostStarted() {
            PlayerHub.mini?.let { it.core.attach(it.video) }
        }

        @JvmStatic
        fun onHostStopped() {
            PlayerHub.mini?.let { it.core.detach(it.video) }
        }

        @JvmStatic
        fun onHostDestroyed() {
            PlayerHub.mini?.closeSilently()
        }
    }
}
