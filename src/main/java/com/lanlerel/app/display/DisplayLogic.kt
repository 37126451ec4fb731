package com.lanlerel.app.display

/**
 * Choix de la résolution de l'écran (logique pure) : parmi les
 * candidats valides, celui dont le côté court est le plus grand.
 */
object DisplayLogic {

    data class Output(val width: Int, val height: Int) {
        val valid get() = width > 0 && height > 0
        val shortSide get() = minOf(width, height)
    }

    /**
     * Null or non-positive sizes are dropped and null is returned if none remain. On a tie, the
     * first candidate wins.
     */
    fun best(vararg candidates: Output?): Output? =
        candidates.filterNotNull().filter { it.valid }.maxByOrNull { it.shortSide }
}
