/*
 * Drives the full-screen player's controls through its view tree. Buttons are found by content
 * description or visible label and clicked, and the visible texts are read back. The player core's
 * state and the messages posted to the page are then checked. PlayerPluginTest.open starts
 * playback with optional extra JSON, and listen registers a listener whose callback id marks the
 * messages of that event.
 */
package com.lanlerel.app.player

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanlerel.app.Page
import com.lanlerel.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The full-screen player's controls, pressed as a user does, on the libVLC stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChromeTest {
    private val page = Page.launch()
    private val core get() = PlayerHub.core!!

    @After
    fun close() = page.close()

    private fun open(extra: String = "") = PlayerPluginTest.open(page, extra)

    /**
     * Depth-first over the whole tree, hidden views included; callers filter with isShown.
     */
    private fun views(v: View = PlayerHub.activity!!.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts() = views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Presses the button described as, or labelled, [name]. */
    private fun press(name: String) {
        // A matched label's click goes to its parent, the row holding it; runDue then runs the
        // work the click queued.
        val v = views().first { it.isShown && (it.contentDescription == name || (it is TextView && it.text == name)) }
        (if (v is TextView) v.parent as View else v).performClick()
        page.runDue()
    }

    /** The row of a panel entry, and whether it carries the check mark. */
    private fun checked(label: String) = views().first { it is TextView && it.text == label }.parent.let { row ->
        (row as ViewGroup).getChildAt(0).let { it is ImageView && shadowOf(it.drawable).createdFromResId == R.drawable.ic_check }
    }


    private fun listen(event: String) = page.post("LaststreamPlayer", "addListener", """{"eventName":"$event"}""")

    @Test
    fun transportAndScrubberSeek() {
        open()
        press("Lecture")
        assertEquals(false, core.playing)
        val paused = core.position
        val play = views().first { it.contentDescription == "Lecture" } as ViewGroup
        assertEquals(R.drawable.ic_play, shadowOf((play.getChildAt(0) as ImageView).drawable).createdFromResId)
        press("Avancer de 10 s")
        press("Avancer de 10 s")
        press("Reculer de 10 s")
        // Two steps forward and one back leave the position 10 s past the paused one.
        assertEquals(paused + 10, core.position, 0.01)
        assertTrue(PlayerLogic.formatClock(paused + 10) in texts() && "25:00" in texts())
        val bar = views().filterIsInstance<ScrubberView>().single()
        // The track is inset 8 px on each side, so x is its middle; of the 25:00 total, 1 500 s,
        // that is 750 s.
        val x = 8f + (bar.width - 16f) / 2
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0))
        // Touching down does not seek; the seek happens when the finger lifts.
        assertEquals(paused + 10, core.position, 0.01)
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1f, 0))
        assertEquals(750.0, core.position, 1.0)
        bar.requestFocus()
        PlayerHub.activity!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // With the bar focused, D-pad left steps back 10 s, from 750 to 740.
        assertEquals(740.0, core.position, 1.0)
        press("Image dans l’image")
        assertTrue(PlayerHub.activity!!.isInPictureInPictureMode)
    }

    @Test
    fun skipButtonSeeksPastTheIntroAndNextCardTellsThePage() {
        open(""","skipSegments":[{"kind":"intro","start":55,"end":90}],"nextEpisode":{"title":"Le retour"}""")
        val next = listen("next")
        press("Passer l’intro")
        // The skip button jumps to the segment's end, 90 s.
        assertEquals(90.0, core.position, 0.1)
        page.pass(600)
        assertTrue("Passer l’intro" !in texts())
        PlayerHub.control()!!.seekTo(1480.0)
        // At 1 480 s, 20 s before the 1 500 s end, the next-episode card shows with the given
        // title.
        assertTrue("Épisode suivant · Le retour" in texts())
        press("Épisode suivant · Le retour")
        // Pressing the card posts one next event to the page.
        assertEquals(1, page.messages.count { it.optString("callbackId") == next })
    }

    @Test
    fun tracksPanelSelectsAudioAndSubtitles() {
        open()
        press("Pistes")
        assertTrue(checked("Français · AAC 2.0") && !checked("Anglais · EAC3 5.1"))
        assertTrue(checked("Français (forcés)") && !checked("Désactivés"))
        press("Anglais · EAC3 5.1")
        press("Français")
        assertTrue(checked("Anglais · EAC3 5.1") && checked("Français"))
        // Audio track 1 and subtitle track 3 are chosen, each the only one selected in its list.
        assertEquals(listOf(1, 3), listOf(core.audioTracks(), core.subtitleTracks()).map { l -> l.single { it.selected }.id })
        press("Désactivés")
        assertTrue(core.subtitleTracks().none { it.selected })
    }

    @Test
    fun settingsPanelSetsRateAndSubtitleDelay() {
        open()
        press("Réglages")
        press("1,5×")
        assertEquals(1.5, core.rate, 0.0)
        assertTrue(checked("1,5×") && !checked("1×"))
        press("+")
        press("+")
        press("−")
        // Two steps up and one down net one step, so if the delay starts at zero each step is 250
        // ms; the label rounds it to one decimal with a comma, +0,3 s.
        assertEquals(250, core.subtitleDelayMs)
        assertTrue("+0,3 s" in texts())
    }

    @Test
    fun sourcesAndEpisodesTellThePageWhatWasChosen() {
        open(""","sources":[{"id":7,"label":"VF","detail":"1080p","current":true,"group":"Serveur A"},{"id":"b","label":"VOSTFR"}],
            "episodes":{"seasons":[{"number":1},{"number":2,"name":"Saison deux"}],"items":[
            {"season":1,"episode":1,"title":"Pilote","durationMin":42,"watched":true},{"season":1,"episode":2,"current":true,"progress":0.5},
            {"season":2,"episode":1,"title":"Retour"}]}""")
        val source = listen("source")
        val episode = listen("episode")
        press("Sources")
        // The group header and the panel title are shown, and the current source is the checked
        // row, labelled as label · detail.
        assertTrue(listOf("Serveur A", "Sources").all { it in texts() } && checked("VF · 1080p"))
        press("VOSTFR")
        press("Épisodes")
        // The current episode has no title, so it reads Épisode 2, and progress 0.5 shows as 50 %;
        // the watched one ends in Vu.
        assertTrue(checked("É2 · Épisode 2 · 50 %") && "É1 · Pilote · 42 min · Vu" in texts())
        press("Saison deux")
        press("É1 · Retour")
        page.runDue()
        val chosen = page.messages.filter { it.optString("callbackId") in listOf(source, episode) }.map { it.getJSONObject("data").toString() }
        // Only the choices reach the page: the source by its given id "b" and the episode by
        // season and number.
        assertEquals(listOf("{\"id\":\"b\"}", "{\"season\":2,\"episode\":1}"), chosen)
    }
}
