package com.lanlerel.app.player

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException

/**
 * Ponte JS↔nativo del player: `open` apre la [PlayerActivity] (o carica nel player attivo), gli
 * altri metodi vanno al target di [PlayerHub.control] e gli eventi di [PlayerHub.emit] tornano alla
 * pagina. Senza player attivo ogni comando è rifiutato con il codice `no_player`.
 */
@CapacitorPlugin(name = "LaststreamPlayer")
class LaststreamPlayerPlugin : Plugin() {

    override fun load() {
        PlayerHub.plugin = this
    }

    override fun handleOnDestroy() {
        if (PlayerHub.plugin === this) PlayerHub.plugin = null
    }

    /** Inoltra un evento del player alla pagina. */
    fun emit(event: String, data: JSObject) = notifyListeners(event, data)

    @PluginMethod
    fun open(call: PluginCall) {
        val request = OpenRequest.fromJson(call.data) ?: return call.reject("Lien manquant", "bad_request")
        bridge.executeOnMainThread {
            val control = PlayerHub.control()
            if (control != null) {
                control.load(request)
            } else {
                PlayerHub.pending = request
                PlayerHub.machine.open()
                activity.startActivity(Intent(activity, PlayerActivity::class.java))
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun setSources(call: PluginCall) = control(call) { it.setSources(OpenRequest.parseSources(call.data.optJSONArray("sources"))) }

    @PluginMethod
    fun addSubtitles(call: PluginCall) = control(call) { it.addSubtitles(OpenRequest.parseSubtitles(call.data.optJSONArray("subtitles"))) }

    @PluginMethod
    fun selectAudio(call: PluginCall) = control(call) { it.selectAudio(call.data.getInt("id")) }

    @PluginMethod
    fun selectSubtitle(call: PluginCall) = control(call) { it.selectSubtitle(call.data.getInt("id")) }

    @PluginMethod
    fun setSubtitleDelay(call: PluginCall) = control(call) { it.setSubtitleDelay(call.data.getLong("ms")) }

    @PluginMethod
    fun seekTo(call: PluginCall) = control(call) { it.seekTo(call.data.getDouble("position")) }

    @PluginMethod
    fun setPlaying(call: PluginCall) = control(call) { it.setPlaying(call.data.getBoolean("playing")) }

    @PluginMethod
    fun setRate(call: PluginCall) = control(call) { it.setRate(call.data.getDouble("rate")) }

    @PluginMethod
    fun setHeading(call: PluginCall) = control(call) { it.setHeading(call.data.optString("title"), call.data.optString("subtitle")) }

    @PluginMethod
    fun setSegments(call: PluginCall) = control(call) { it.setSegments(OpenRequest.parseSegments(call.data.optJSONArray("segments"))) }

    @PluginMethod
    fun setNextEpisode(call: PluginCall) = control(call) { it.setNextEpisode(OpenRequest.parseNext(call.data.optJSONObject("nextEpisode"))) }

    @PluginMethod
    fun setEpisodes(call: PluginCall) = control(call) { it.setEpisodes(OpenRequest.parseEpisodes(call.data.optJSONObject("episodes"))) }

    @PluginMethod
    fun expand(call: PluginCall) = control(call) { it.expand() }

    @PluginMethod
    fun minimize(call: PluginCall) = control(call) { it.minimize() }

    @PluginMethod
    fun close(call: PluginCall) = control(call) { it.closeSilently() }

    @PluginMethod
    fun getState(call: PluginCall) = control(call) { it.stateJson() }

    /**
     * Esegue [op] sul thread principale sul target attivo; un JSObject è la risposta, un Boolean
     * diventa `{changed}`. Un argomento mancante o del tipo sbagliato rifiuta con `bad_request`.
     */
    private fun control(call: PluginCall, op: (PlayerControl) -> Any?) {
        bridge.executeOnMainThread {
            val control = PlayerHub.control()
            if (control == null) {
                call.reject("Aucun lecteur actif", "no_player")
                return@executeOnMainThread
            }
            try {
                when (val result = op(control)) {
                    is JSObject -> call.resolve(result)
                    is Boolean -> call.resolve(JSObject().put("changed", result))
                    else -> call.resolve()
                }
            } catch (e: JSONException) {
                call.reject("Paramètres invalides", "bad_request")
            }
        }
    }
}
