/*
 * Builds the player's Android views and drawables in code, converting dp sizes with the screen
 * density and caching typefaces loaded from assets. text() gets its typeface through font(), which
 * keeps one Typeface per file and weight. icon() and text() are the parts of iconButton() and
 * textButton(), whose backgrounds come from focusBackground(), so focused, pressed and idle states
 * each get their own rounded shape. Every size argument goes through dp(), so callers pass
 * density-independent values.
 */
package com.lanlerel.app.player

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Fabriques d'UI : conversions dp, polices Sora/Plus Jakarta, boutons
 * focusables, icônes, StateListDrawable de focus.
 */
class UiKit(private val ctx: Context) {
	private val density = ctx.resources.displayMetrics.density
	/**
	 * The result is truncated toward zero: 2 dp at density 2.625 gives 5.25 px, which becomes 5.
	 */
	fun dp(v: Number): Int = (v.toFloat() * density).toInt()

	/**
	 * Keyed by "file/weight". Fallback faces are stored too, so a font that failed to load is not
	 * tried again.
	 */
	private val fonts = HashMap<String, Typeface>()

	fun font(file: String, weight: Int): Typeface {
		val key = "$file/$weight"
		fonts[key]?.let { return it }
		// On API 26 and later this loads the font from assets/fonts and sets its 'wght' axis. A
		// null build result or any exception falls back to a system face.
		val tf = try {
			if (Build.VERSION.SDK_INT >= 26)
				Typeface.Builder(ctx.assets, "fonts/$file")
					.setFontVariationSettings("'wght' $weight")
					.setWeight(weight)
					.build() ?: fallback(weight)
			else fallback(weight)
		} catch (_: Exception) { fallback(weight) }
		fonts[key] = tf
		return tf
	}

	/**
	 * Only two outcomes are possible: 700 and above maps to bold and anything lower maps to
	 * normal, so the default weight of 600 gives normal.
	 */
	private fun fallback(weight: Int): Typeface =
		Typeface.create(Typeface.DEFAULT, if (weight >= 700) Typeface.BOLD else Typeface.NORMAL)

	fun title(weight: Int = 700): Typeface = font("Sora.ttf", weight)
	fun body(weight: Int = 500): Typeface = font("PlusJakartaSans.ttf", weight)

	fun text(s: String, sizeSp: Float, color: Int = Tokens.TEXT, weight: Int = 600, sora: Boolean = false): TextView =
		TextView(ctx).apply {
			text = s
			setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
			setTextColor(color)
			typeface = if (sora) title(weight) else body(weight)
			// Without font padding, the text box hugs the glyphs, so the dp spacing around it
			// stays as set.
			includeFontPadding = false
		}

	fun icon(res: Int, sizeDp: Int = 24, tint: Int = 0xFFFFFFFF.toInt()): ImageView =
		ImageView(ctx).apply {
			// mutate() gives this view its own drawable state, so the tint set below does not
			// spread to other users of the same resource.
			setImageDrawable(ContextCompat.getDrawable(ctx, res)?.mutate())
			setColorFilter(tint)
			// These LinearLayout params are only a default; callers placing the icon in another
			// parent replace them, as iconButton does.
			layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
			scaleType = ImageView.ScaleType.FIT_CENTER
		}

	private fun shape(radiusDp: Float, fill: Int, stroke: Boolean): GradientDrawable =
		GradientDrawable().apply {
			cornerRadius = dp(radiusDp).toFloat()
			setColor(fill)
			if (stroke) setStroke(dp(2), Tokens.ACCENT)
		}

	/**
	 * A StateListDrawable uses the first state set that matches, so focused wins over pressed, and
	 * the empty set acts as the idle fallback.
	 */
	fun focusBackground(radiusDp: Float, normal: Int = 0, focusedFill: Int = 0x24FFFFFF, strokeFocus: Boolean = true): StateListDrawable =
		StateListDrawable().apply {
			addState(intArrayOf(android.R.attr.state_focused), shape(radiusDp, focusedFill, strokeFocus))
			addState(intArrayOf(android.R.attr.state_pressed), shape(radiusDp, 0x33FFFFFF, false))
			addState(intArrayOf(), shape(radiusDp, normal, false))
		}

	/** Rectangle arrondi plein, contour optionnel. */
	fun round(color: Int, radiusDp: Float, strokeColor: Int = 0, strokeDp: Int = 0): GradientDrawable =
		GradientDrawable().apply {
			cornerRadius = dp(radiusDp).toFloat()
			setColor(color)
			if (strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
		}

	fun iconButton(res: Int, desc: String, sizeDp: Int = 48, iconDp: Int = 24, fill: Int = 0, onClick: () -> Unit): FrameLayout =
		FrameLayout(ctx).apply {
			layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
			isFocusable = true
			isClickable = true
			contentDescription = desc
			// The radius is half the size, so the background is a circle: a 48 dp button gets a 24
			// dp radius.
			background = focusBackground(sizeDp / 2f, fill)
			addView(icon(res, iconDp).apply {
				layoutParams = FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER)
			})
			setOnClickListener { onClick() }
		}

	/** Bouton texte focusable, avec icône optionnelle. */
	fun textButton(res: Int?, label: String, onClick: () -> Unit): LinearLayout =
		LinearLayout(ctx).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			isFocusable = true
			isClickable = true
			minimumHeight = dp(44)
			setPadding(dp(12), 0, dp(14), 0)
			background = focusBackground(10f, 0)
			// icon() already set LinearLayout params, so this cast holds, and the margin leaves an
			// 8 dp gap before the label.
			if (res != null) addView(icon(res, 22).apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(8) })
			addView(text(label, 14f, weight = 700))
			setOnClickListener { onClick() }
		}

	fun spacer(wDp: Int = 0, hDp: Int = 0): View =
		View(ctx).apply { layoutParams = LinearLayout.LayoutParams(dp(wDp), dp(hDp)) }
}
