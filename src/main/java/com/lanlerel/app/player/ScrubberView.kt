package com.lanlerel.app.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

/**
 * Barre de progression A/V maison.
 * Piste 4dp (6dp au toucher/au focus), remplissage accent, repères de segments
 * semi-transparents, et curseur rond qui s'agrandit au toucher/au focus.
 */
class ScrubberView(context: Context) : View(context) {

    /** Appelé avec -10 / +10 aux flèches gauche/droite du D-pad. */
    var onStep: ((Double) -> Unit)? = null

    /** Fraction 0..1 suivie pendant la lecture (ignorée pendant un scrub). */
    fun setProgress(f: Double) {
        // Playback updates are dropped mid-gesture so they don't pull the thumb away from the
        // finger.
        if (dragging) return
        fraction = f.coerceIn(0.0, 1.0)
        invalidate()
    }

    /** (début, fin) en fractions 0..1. */
    fun setMarks(m: List<Pair<Double, Double>>) {
        marks = m
        invalidate()
    }

    /** Reçoit la fraction et true quand le geste se termine. */
    var onScrub: ((Double, Boolean) -> Unit)? = null

    private var fraction = 0.0
    private var dragging = false
    private val accent = Tokens.ACCENT

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40FFFFFF }
    private val played = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCFFFFFF.toInt() }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val rect = RectF()
    private var marks = emptyList<Pair<Double, Double>>()
    private val density = resources.displayMetrics.density

    init {
        // Focusable au D-pad, mais pas en mode tactile.
        isFocusable = true
        isFocusableInTouchMode = false
        contentDescription = "Position de lecture"
    }

    override fun onMeasure(w: Int, h: Int) {
        // Height is fixed at 32dp; width takes the spec size whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(w), (32 * density).toInt())
    }

    override fun onDraw(c: Canvas) {
        val expanded = dragging || isFocused
        val trackH = (if (expanded) 6f else 4f) * density
        val thumbR = (if (expanded) 8f else 5f) * density
        val cy = height / 2f
        val startX = 8f * density
        val endX = width - 8f * density

        // Piste de fond.
        rect.set(startX, cy - trackH / 2, endX, cy + trackH / 2)
        c.drawRoundRect(rect, trackH / 2, trackH / 2, track)
        // Repères de segments : hauteur de la piste, semi-transparents.
        marks.forEach { (a, b) ->
            rect.set(startX + (endX - startX) * a.toFloat(), cy - trackH / 2,
                     startX + (endX - startX) * b.toFloat(), cy + trackH / 2)
            c.drawRect(rect, mark)
        }
        // Avance lue (sous le curseur).
        val px = startX + (endX - startX) * fraction.toFloat()
        rect.set(startX, cy - trackH / 2, px, cy + trackH / 2)
        // Drawn after the marks so the accent fill covers them up to the thumb.
        c.drawRoundRect(rect, trackH / 2, trackH / 2, played)
        // Curseur.
        c.drawCircle(px, cy, thumbR, thumb)
    }

    /** Fraction sous l'x du toucher, corrigée des marges latérales. */
    private fun fractionAt(x: Float): Double {
        val pad = 8f * density
        // Maps the track span, not the full width: with density 2 and width 416, x=208 gives
        // (208-16)/384 = 0.5. Touches in the margins clamp to 0 or 1.
        return ((x - pad) / (width - 2 * pad)).toDouble().coerceIn(0.0, 1.0)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Empêche le parent d'intercepter le geste en cours.
                parent?.requestDisallowInterceptTouchEvent(true)
                dragging = true
                fraction = fractionAt(e.x)
                invalidate()
                onScrub?.invoke(fraction, false)
            }
            MotionEvent.ACTION_MOVE -> {
                fraction = fractionAt(e.x)
                invalidate()
                onScrub?.invoke(fraction, false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // dragging is cleared before the redraw so the thumb shrinks back, and only this
                // path reports true.
                fraction = fractionAt(e.x)
                dragging = false
                invalidate()
                onScrub?.invoke(fraction, true)
            }
        }
        // Consumes every action so the view keeps receiving the rest of the gesture.
        return true
    }

    /**
     * Consuming left/right stops focus from leaving the bar; other keys keep default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> { onStep?.invoke(-PlayerLogic.SEEK_STEP_S); true }
        KeyEvent.KEYCODE_DPAD_RIGHT -> { onStep?.invoke(PlayerLogic.SEEK_STEP_S); true }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // onDraw reads isFocused to pick the larger track and thumb sizes.
        invalidate() // grossit le curseur au focus
    }
}
