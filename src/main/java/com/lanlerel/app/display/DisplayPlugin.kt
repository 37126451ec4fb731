/*
 * Answers the webview's getOutput call with the default display's size in physical pixels. It
 * collects the current mode's size and the real size, adds every supported mode when the UI mode
 * is television, and lets DisplayLogic.best keep the valid candidate with the largest short side.
 * A missing display, no valid size or any exception rejects the call with a short code.
 */
package com.lanlerel.app.display

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Expose au webview la taille de l'écran en pixels physiques : le mode
 * courant, la taille réelle et, sur une télévision, les modes soutenus
 * sont comparés par DisplayLogic.
 */
@CapacitorPlugin(name = "LaststreamDisplay")
class DisplayPlugin : Plugin() {

    @PluginMethod
    fun getOutput(call: PluginCall) {
        try {
            val displayManager =
                context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
            if (display == null) {
                call.reject("Écran indisponible", "no_display")
                return
            }

            val mode = display.mode
            val real = Point()
            display.getRealSize(real)

            val candidates = mutableListOf(
                DisplayLogic.Output(mode.physicalWidth, mode.physicalHeight),
                DisplayLogic.Output(real.x, real.y),
            )
            // Supported modes can change the answer: with a 1920x1080 current mode and a supported
            // 3840x2160 mode, the result is 3840x2160, because its short side of 2160 beats 1080.
            if (isTelevision()) {
                for (supported in display.supportedModes) {
                    candidates.add(
                        DisplayLogic.Output(supported.physicalWidth, supported.physicalHeight),
                    )
                }
            }

            val output = DisplayLogic.best(*candidates.toTypedArray())
            if (output == null) {
                call.reject("Écran illisible", "no_size")
                return
            }

            call.resolve(
                JSObject()
                    .put("width", output.width)
                    .put("height", output.height),
            )
        } catch (error: Exception) {
            // Any exception while reading the display gets the same no_size rejection as a list
            // with no valid candidate.
            call.reject("Écran illisible", "no_size")
        }
    }

    private fun isTelevision(): Boolean {
        // If the service is not a UiModeManager, the safe cast yields null, the comparison is
        // false, and only the two base candidates are used.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
