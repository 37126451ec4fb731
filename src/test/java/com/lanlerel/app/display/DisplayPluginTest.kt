/*
 * Checks the output size the display plugin reports. The candidate with the largest short side
 * wins, and the display's supported modes are candidates only when the UI mode is television. When
 * no candidate has a non-zero size, the call fails with no_size.
 */
package com.lanlerel.app.display

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.Display
import com.lanlerel.app.Page
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class DisplayPluginTest {
    private fun output(page: Page) = page.call("LaststreamDisplay", "getOutput")

    @Test
    fun largestShortSideWinsAndSupportedModesCountOnlyOnTelevision() {
        val page = Page.launch()
        // At mdpi one dp is one pixel, so the display is 640 × 360; the larger 1920 × 1080 mode is
        // ignored until the device is switched to television.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w640dp-h360dp-mdpi")
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1920, 1080, 60f), Display.Mode(640, 360, 60f))
        assertEquals("{\"width\":640,\"height\":360}", output(page).getJSONObject("data").toString())
        val uiMode = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals("{\"width\":1920,\"height\":1080}", output(page).getJSONObject("data").toString())
        page.close()
    }

    @Test
    fun rejectsWhenNoCandidateHasASize() {
        val page = Page.launch()
        // The current mode and the real size both become 0 × 0.
        ReflectionHelpers.callStaticMethod<Unit>(ShadowDisplayManager::class.java, "changeDisplay",
            ReflectionHelpers.ClassParameter.from(Int::class.java, Display.DEFAULT_DISPLAY),
            ReflectionHelpers.ClassParameter.from(Consumer::class.java, Consumer<DisplayConfig> {
                it.supportedModes = arrayOf(Display.Mode(1, 0, 0, 60f))
                it.modeId = 1
                it.logicalWidth = 0
                it.logicalHeight = 0
            }))
        // Idles the main looper so the queued display change is applied before the plugin reads
        // the display.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("no_size", output(page).getJSONObject("error").getString("code"))
        page.close()
    }
}
