/*
 * Holds the player chrome's colours as packed Int constants.
 */
package com.lanlerel.app.player

/** Palette du chrome. */
object Tokens {
    const val BG = 0xFF0C0B11.toInt()
    const val SURFACE = 0xF017151F.toInt()
    const val SCRIM = 0xCC0C0B11.toInt()
    const val TEXT = 0xFFF4F2F7.toInt()
    const val SOFT = 0xFFE4E0EC.toInt()
    const val DIM = 0xFFA19DAE.toInt()
    const val LINE = 0xFF2A2735.toInt()
    /**
     * ScrubberView paints both its played fill and thumb with ACCENT.
     */
    const val ACCENT = 0xFFFF5A36.toInt()
}
