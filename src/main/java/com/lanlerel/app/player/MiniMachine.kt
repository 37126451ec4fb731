package com.lanlerel.app.player

/**
 * Machine d'états de la fenêtre mini-player.
 *
 * Les transitions sont volontairement limitées et contrôlées.
 *
 *   CLOSED/MINI --open--> FULL
 *   FULL   --minimize--> MINI
 *   MINI   --expand--> FULL
 *   FULL/MINI --close--> CLOSED
 *
 * Chaque transition renvoie `false` sans rien changer si elle n'est pas
 * permise depuis l'état courant, ce qui rend les doubles appels sans effet.
 */
class MiniMachine {

    enum class Mode { CLOSED, FULL, MINI }

    var mode: Mode = Mode.CLOSED
        /**
         * Only the transition methods change the mode, so every change passes their guards.
         */
        private set

    /** → FULL, depuis n'importe quel état autre que FULL. */
    fun open(): Boolean {
        // Opening from MINI also lands in FULL, so it doubles as expand; only a repeat while
        // already FULL is refused.
        if (mode == Mode.FULL) return false
        mode = Mode.FULL
        return true
    }

    /** FULL → MINI. */
    fun minimize(): Boolean {
        if (mode != Mode.FULL) return false
        mode = Mode.MINI
        return true
    }

    /** MINI → FULL. */
    fun expand(): Boolean {
        if (mode != Mode.MINI) return false
        mode = Mode.FULL
        return true
    }

    /** Ferme depuis FULL ou MINI. */
    fun close(): Boolean {
        if (mode == Mode.CLOSED) return false
        mode = Mode.CLOSED
        return true
    }
}
