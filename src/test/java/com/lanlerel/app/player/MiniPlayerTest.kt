/*
 * Tests the player's mini mode end to end under Robolectric. Every test starts with minimized(),
 * which asserts that the full-screen activity is destroyed, the mode is MINI, a mini exists and
 * the same core is kept. The tests then drive the player through plugin calls, clicks on the
 * mini's views or host lifecycle steps, and check the state read from PlayerHub. Each click or
 * call is followed by page.runDue() or page.call, so that tasks posted to the main looper have run
 * before anything is asserted.
 */
package com.lanlerel.app.player

import android.view.View
import android.view.ViewGroup
import com.lanlerel.app.Page
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.videolan.libvlc.util.VLCVideoLayout
import org.robolectric.RobolectricTestRunner

/** Minimize, expand, close and picture-in-picture, through the plugin and the activities. */
@RunWith(RobolectricTestRunner::class)
class MiniPlayerTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own launched MainActivity
     * and Page, and close() tears them down afterwards.
     */
    private val page = Page.launch()

    @After
    fun close() = page.close()

    private fun player(method: String, options: String = "{}") = page.call("LaststreamPlayer", method, options)

    private fun press(desc: String) {
        val host = page.host.get().findViewById<ViewGroup>(android.R.id.content)
        // Depth-first search from the host's content view for the first view whose
        // contentDescription equals desc; the !! below turns a missing view into a test failure.
        fun find(v: View): View? = if (v.contentDescription == desc) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(host)!!.performClick()
        page.runDue()
    }

    /** Opens a media, then minimizes it with the full-screen player's own button. */
    private fun minimized(): PlaybackCore {
        PlayerPluginTest.open(page)
        val core = PlayerHub.core!!
        val full = PlayerHub.activity!!
        // The search starts from the full-screen activity's root view, not the host, because the
        // minimize button is part of that activity's window.
        full.findViewById<View>(android.R.id.content).rootView.let { root ->
            fun find(v: View): View? = if (v.contentDescription == "Réduire") v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(root)!!.performClick()
        }
        // runDue lets Page notice that the activity is finishing and destroy it, which the
        // isDestroyed assertion depends on.
        page.runDue()
        assertTrue(full.isDestroyed)
        assertEquals(MiniMachine.Mode.MINI, PlayerHub.machine.mode)
        assertSame(core, PlayerHub.core)
        assertNotNull(PlayerHub.mini)
        return core
    }

    @Test
    fun minimizeThenExpandKeepsTheCoreAndPosition() {
        val mode = page.post("LaststreamPlayer", "addListener", """{"eventName":"mode"}""")
        val core = minimized()
        // open() started the media at 60 s and already passed 100 ms, so 2 000 ms more puts the
        // position near 62.1 s, which the 62.0 ± 0.3 assertion below accepts.
        page.pass(2_000)
        val position = core.position
        // expand reports changed true when it leaves the mini and false when already full, so
        // repeating it changes nothing.
        assertEquals("{\"changed\":true}", player("expand").getJSONObject("data").toString())
        assertEquals("{\"changed\":false}", player("expand").getJSONObject("data").toString())
        assertEquals(MiniMachine.Mode.FULL, PlayerHub.machine.mode)
        assertNull(PlayerHub.mini)
        assertSame(core, PlayerHub.core)
        assertSame(PlayerHub.activity, page.activities.last())
        assertEquals(position, core.position, 0.1)
        assertEquals(62.0, position, 0.3)
        page.runDue()
        // Filters the event messages for the mode listener's callbackId in order; exactly mini
        // then full means the repeated expand emitted no event.
        val modes = page.messages.filter { it.optString("callbackId") == mode }.map { it.getJSONObject("data").getString("mode") }
        assertEquals(listOf("mini", "full"), modes)
    }

    @Test
    fun controlCallsReachTheMiniAndItsCloseEndsThePlayer() {
        val core = minimized()
        // seekTo made while minimized reaches the same core, and getState reads the 300 s back.
        player("seekTo", """{"position":300}""")
        assertEquals(300.0, player("getState").getJSONObject("data").getDouble("position"), 0.1)
        // The media is playing after open, so clicking the mini's "Lecture" view pauses the core.
        press("Lecture")
        assertEquals(false, core.playing)
        val close = page.post("LaststreamPlayer", "addListener", """{"eventName":"close"}""")
        press("Fermer")
        assertEquals(MiniMachine.Mode.CLOSED, PlayerHub.machine.mode)
        assertNull(PlayerHub.core ?: PlayerHub.mini)
        assertEquals("no_player", player("getState").getJSONObject("error").getString("code"))
        // Closing from the mini emits exactly one close event.
        assertEquals(1, page.messages.count { it.optString("callbackId") == close })
    }

    @Test
    fun leavingTheHostWhileTheMiniPlaysGoesPictureInPicture() {
        val core = minimized()
        // Leaving the host while the mini plays launches a full-screen activity in
        // picture-in-picture that reuses the same core.
        page.host.userLeaving()
        page.runDue()
        val full = page.activities.last()
        assertSame(full, PlayerHub.activity)
        assertSame(core, PlayerHub.core)
        assertTrue(full.isInPictureInPictureMode)
    }

    @Test
    fun hostStopDetachesTheVideoAndItsDestructionReleasesThePlayer() {
        minimized()
        val content = page.host.get().findViewById<ViewGroup>(android.R.id.content)
        // Counts the children of each VLCVideoLayout under the host's content; the stub's
        // attachViews adds one SurfaceView and detachViews removes them all, so 1 means attached
        // and 0 detached.
        fun surfaces(v: View): Int = if (v is VLCVideoLayout) v.childCount else (v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { surfaces(g.getChildAt(it)) } } ?: 0
        assertEquals(1, surfaces(content))
        page.host.pause().stop()
        assertEquals(0, surfaces(content))
        page.host.start().resume()
        assertEquals(1, surfaces(content))
        // After stop and restart reattached the video, destroying the host closes the player
        // entirely.
        page.host.pause().stop().destroy()
        assertEquals(MiniMachine.Mode.CLOSED, PlayerHub.machine.mode)
        assertNull(PlayerHub.core ?: PlayerHub.mini)
    }
}
