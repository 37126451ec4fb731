/*
 * Tests the LaststreamPlayer plugin through Page as the web layer calls it, on the stub
 * MediaPlayer, which plays media declared with Media.declare. The companion's declare and open are
 * shared with MiniPlayerTest: open declares a 1500 s media with two audio and two text tracks,
 * opens it at 60 s with French preferred, and passes 100 ms so the events the stub posted have
 * run. state() reads getState's data and selected() lists the ids of tracks flagged selected.
 */
package com.lanlerel.app.player

import com.lanlerel.app.Page
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.Media

/** The web layer's player calls, on the libVLC stand-in with declared media. */
@RunWith(RobolectricTestRunner::class)
class PlayerPluginTest {
    val page = Page.launch()

    @After
    fun close() = page.close()

    fun player(method: String, options: String = "{}") = page.call("LaststreamPlayer", method, options)
    fun state(): JSONObject = player("getState").getJSONObject("data")
    fun selected(tracks: String) = state().getJSONArray(tracks).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getBoolean("selected") }.map { it.getInt("id") } }

    companion object {
        const val URL = "https://media.example.com/ep1.mkv"

        /**
         * The length is in ms (1 500 000 is 1500 s); ids 1 and 2 are English and French audio, and
         * ids 3 and 4 are French text, the second named as forced.
         */
        fun declare(url: String = URL) = Media.declare("""{"url":"$url","length":1500000,"tracks":[
            {"type":"audio","id":1,"name":"Track 1 - [English]","codec":"eac3","channels":6},
            {"type":"audio","id":2,"name":"Track 2 - [French]","codec":"aac","channels":2},
            {"type":"text","id":3,"name":"Track 3 - [French]"},{"type":"text","id":4,"name":"Forcés - [French]"}]}""")

        /** Opens [URL] (French audio and subtitles preferred) and lets the stand-in start it. */
        fun open(page: Page, extra: String = "") {
            declare()
            page.call("LaststreamPlayer", "open", """{"url":"$URL","title":"Épisode 1","startPosition":60,
                "preferredAudioLang":"fr","preferredSubLang":"fr"$extra}""")
            page.pass(100)
        }
    }

    @Test
    fun opensAtTheStartPositionWithThePreferredTracksAndEmitsTime() {
        page.post("LaststreamPlayer", "addListener", """{"eventName":"timeupdate"}""")
        // extra is spliced in before the closing brace, so it has to begin with a comma; subMode
        // always selects the full French track 3.
        open(page, ""","subMode":"always"""")
        val s = state()
        // The 60 s start plus the 100 ms that open() passes.
        assertEquals(60.0, s.getDouble("position"), 0.2)
        assertEquals(1500.0, s.getDouble("duration"), 0.0)
        assertEquals(listOf(2), selected("audioTracks"))
        assertEquals(listOf(3), selected("subtitleTracks"))
        page.pass(2_000)
        val times = page.messages.filter { it.optString("methodName") == "addListener" }.map { it.getJSONObject("data").getDouble("position") }
        assertEquals(4, times.size)
        // Only the timeupdate listener is registered, so every addListener message is a time
        // event; the clock is now near 62.1 s, which bounds the last one.
        assertTrue(times.last() in 61.5..62.2)
    }

    @Test
    fun eachControlCallChangesTheState() {
        open(page)
        // Without subMode, the forced French track 4 is chosen.
        assertEquals(listOf(4), selected("subtitleTracks"))
        player("seekTo", """{"position":600}""")
        player("setPlaying", """{"playing":false}""")
        player("setRate", """{"rate":1.5}""")
        player("selectAudio", """{"id":1}""")
        // 500 000 ms is clamped to 120 000.
        player("setSubtitleDelay", """{"ms":500000}""")
        player("addSubtitles", """{"subtitles":[{"url":"https://subs.example.com/ep1.de.srt","lang":"de","label":"Deutsch"}]}""")
        // Passing time lets the stub's posted events, including ESAdded for the new slave, run
        // before the state is read.
        page.pass(1_000)
        var s = state()
        // Playback is paused, so the passed second leaves the position at the 600 s seek.
        assertEquals(600.0, s.getDouble("position"), 0.1)
        assertEquals(false, s.getBoolean("playing"))
        assertEquals(1.5, s.getDouble("rate"), 0.0)
        assertEquals(listOf(1), selected("audioTracks"))
        assertEquals(120_000, s.getLong("subtitleDelay"))
        // The added subtitle comes third, after the two declared text tracks, carrying the lang
        // and label given in the request.
        val added = s.getJSONArray("subtitleTracks").getJSONObject(2)
        assertEquals("de Deutsch", added.getString("lang") + " " + added.getString("name"))
        player("selectSubtitle", """{"id":${added.getInt("id")}}""")
        assertEquals(listOf(added.getInt("id")), selected("subtitleTracks"))
        // id -1 turns subtitles off and leaves no track selected.
        player("selectSubtitle", """{"id":-1}""")
        player("setPlaying", """{"playing":true}""")
        page.pass(1_000)
        s = state()
        assertEquals(emptyList<Int>(), selected("subtitleTracks"))
        // Playing for 1 000 ms at rate 1.5 moves the position from 600 to 601.5.
        assertEquals(601.5, s.getDouble("position"), 0.1)
        assertEquals("bad_request", player("seekTo", "{}").getJSONObject("error").getString("code"))
    }

    @Test
    fun openLoadsIntoTheActivePlayerAndCloseEndsIt() {
        // A blank url is a bad request, and each control call made before any open answers
        // no_player.
        assertEquals("bad_request", player("open", """{"url":" "}""").getJSONObject("error").getString("code"))
        for (method in listOf("getState", "seekTo", "close")) assertEquals("no_player", player(method).getJSONObject("error").getString("code"))
        open(page)
        val core = PlayerHub.core
        val activity = PlayerHub.activity
        assertEquals(MiniMachine.Mode.FULL, PlayerHub.machine.mode)
        declare("https://media.example.com/ep2.mkv")
        // A second open loads into the existing core and activity instead of starting new ones.
        player("open", """{"url":"https://media.example.com/ep2.mkv"}""")
        assertSame(core, PlayerHub.core)
        assertSame(activity, PlayerHub.activity)
        assertEquals("https://media.example.com/ep2.mkv", state().getString("url"))
        page.post("LaststreamPlayer", "addListener", """{"eventName":"close"}""")
        player("close")
        page.runDue()
        assertEquals(MiniMachine.Mode.CLOSED, PlayerHub.machine.mode)
        assertNull(PlayerHub.core)
        assertTrue(activity!!.isDestroyed)
        // Closing through the plugin emits no close event to the web layer, unlike a close from
        // the mini.
        assertEquals(0, page.messages.count { it.optString("methodName") == "addListener" })
    }
}
