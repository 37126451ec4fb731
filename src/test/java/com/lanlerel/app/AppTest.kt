/*
 * Starts the main activity under Robolectric and checks it end to end: the bridge holds the four
 * plugins under the ids they report, it answers a page call with version data, and the root
 * content view is padded from window insets.
 */
package com.lanlerel.app

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsWithItsPluginsAndAnswersThePage() {
        val page = Page(Robolectric.buildActivity(MainActivity::class.java).setup())
        val bridge = page.host.get().bridge
        // getPlugin looks each plugin up by name, and the plugin's own id must equal that name.
        for (name in listOf("LaststreamDisplay", "LaststreamUpdate", "LaststreamDownloads", "LaststreamPlayer")) {
            assertEquals(name, bridge.getPlugin(name).id)
        }
        val answer = page.call("LaststreamUpdate", "getVersion")
        assertEquals(true, answer.getBoolean("success"))
        assertEquals("1.0", answer.getJSONObject("data").getString("versionName"))
        assertEquals(1, answer.getJSONObject("data").getInt("versionCode"))
        page.close()
    }

    @Test
    fun contentIsPaddedBySystemBarsCutoutAndKeyboard() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<View>(android.R.id.content)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 16))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(10, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        ViewCompat.dispatchApplyWindowInsets(content, insets)
        // Each side takes the largest inset among the three types: left 10 from the cutout, top 24
        // from the system bars, right 0, and bottom 300 because the keyboard's 300 beats the bars'
        // 16.
        assertEquals(listOf(10, 24, 0, 300), listOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom))
    }
}
