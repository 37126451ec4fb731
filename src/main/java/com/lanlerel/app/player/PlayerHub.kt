package com.lanlerel.app.player

import com.getcapacitor.JSObject

/**
 * Stato condiviso tra il [LaststreamPlayerPlugin] (ponte JS↔nativo), la
 * [PlayerActivity] e il mini-player: riferimenti al target attivo, al core di
 * riproduzione e al comando `load()` pendente.
 */
object PlayerHub {
    /** Activity a schermo intero attiva, se esiste. */
    @Volatile var activity: PlayerActivity? = null

    /** Mini-player attivo in-app, null altrimenti. */
    @Volatile var mini: MiniPlayer? = null

    /** Controllo per il ponte: il mini prevale sulla Activity. */
    fun control(): PlayerControl? = mini ?: activity

    /** Richiesta di apertura in attesa. */
    @Volatile var pending: OpenRequest? = null

    /** True se l'Activity appena creata deve entrare in Picture-in-Picture. */
    @Volatile var enterPipOnStart: Boolean = false

    /** Core di riproduzione corrente. */
    @Volatile var core: PlaybackCore? = null

    /** True se la prossima Activity aggancia il player del mini invece di prepararne uno nuovo. */
    @Volatile var adopt: Boolean = false

    /** Listener eventi registrato per ricevere gli eventi del player. */
    @Volatile var listener: ((String, JSObject) -> Unit)? = null

    /** Plugin verso la WebView. */
    @Volatile var plugin: LaststreamPlayerPlugin? = null

    /** Emette l'evento al listener registrato e al plugin. */
    fun emit(event: String, data: JSObject = JSObject()) {
        // The listener runs before the plugin and both get the same JSObject, so a listener that
        // changes data alters what the plugin emits. With neither registered, the event is dropped
        // silently.
        listener?.invoke(event, data)
        plugin?.emit(event, data)
    }

    val machine = MiniMachine()
}
