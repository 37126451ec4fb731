/*
 * Unit tests for PlayerLogic's pure functions and OpenRequest parsing, run on the JVM without
 * Robolectric. Each assertion pins one input to one output, covering language matching, track
 * choice, skip segments, labels and bounds, and the values kept or corrected from an open request.
 */
package com.lanlerel.app.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerLogicTest {
    /**
     * Two French tracks, one forced, and one English track, enough to separate language matching
     * from the forced-versus-full choice.
     */
    private val fr = TrackInfo(1, "Français", "fr")
    private val frForced = TrackInfo(2, "Français forcés", "fr")
    private val en = TrackInfo(3, "English", "en")

    @Test
    fun languagesAreReadFromCodesNamesAndWords() {
        assertEquals("fr", PlayerLogic.normalizeLang("fr_FR"))
        assertEquals("fr", PlayerLogic.normalizeLang("VFF"))
        // An unrecognised word gives the empty string, not null.
        assertEquals("", PlayerLogic.normalizeLang("klingon"))
        assertEquals("de", PlayerLogic.langFromTrackName("Piste 2 - [xx] Deutsch"))
        // A name holding only a bare code gives no language, while the spelled-out word Deutsch
        // gives de even beside an unknown bracketed code.
        assertEquals("", PlayerLogic.langFromTrackName("Track 3 - en"))
        // Eight channels are labelled 7.1, the forced flag adds "(forcés)", and the "Track 4 - "
        // prefix is dropped from the name.
        assertEquals("Commentaire (forcés) · DTS 7.1", PlayerLogic.trackLabel("", "Track 4 - Commentaire", "dts", 8, forced = true))
    }

    @Test
    fun tracksAreNeverChosenInAnotherLanguage() {
        assertNull(PlayerLogic.pickAudio(listOf(en), "fr"))
        // A Disable entry with id -1 is never picked, even when its language matches.
        assertNull(PlayerLogic.pickAudio(listOf(TrackInfo(-1, "Disable", "fr")), "fr"))
        // The spelled-out preference French matches fr; when the only French track is forced, that
        // track is picked.
        assertEquals(frForced, PlayerLogic.pickSubtitle(listOf(frForced, en), "French"))
        // With both a forced and a full French track, the full one wins.
        assertEquals(fr, PlayerLogic.pickSubtitle(listOf(frForced, fr), "fr"))
        // Mode off gives no subtitle; auto gives none when the second and third arguments agree
        // and picks the full French track when they differ; a preference of off gives none even in
        // always mode.
        assertNull(PlayerLogic.defaultSubtitle(listOf(fr), "fr", "en", "off"))
        assertNull(PlayerLogic.defaultSubtitle(listOf(fr), "fr", "fr", "auto"))
        assertEquals(fr, PlayerLogic.defaultSubtitle(listOf(frForced, fr), "fr", "en", "auto"))
        assertNull(PlayerLogic.defaultSubtitle(listOf(fr), "off", "en", "always"))
    }

    @Test
    fun segmentsDriveSkipCreditsAndTheNextCard() {
        val intro = SkipSegment("intro", 10.0, 40.0, inferred = true)
        // The prompt appears slightly before the segment (9.8 s for a start at 10 s) and is
        // already gone at 39 s, before the 40 s end.
        assertEquals(intro, PlayerLogic.activeSkip(listOf(intro), 9.8))
        assertNull(PlayerLogic.activeSkip(listOf(intro), 39.0))
        assertEquals("Passer l’intro ?", PlayerLogic.skipLabel(intro))
        val credits = SkipSegment("credits", 3400.0, 3600.0)
        // Trusted credits start at their own start; with confidence 0.5, or a start 300 s before
        // the end, the result falls back to 3575, that is 25 s before the 3600 s duration.
        assertEquals(3400.0, PlayerLogic.creditsStart(listOf(credits), 3600.0)!!, 0.0)
        assertEquals(3575.0, PlayerLogic.creditsStart(listOf(credits.copy(confidence = 0.5)), 3600.0)!!, 0.0)
        assertEquals(3575.0, PlayerLogic.creditsStart(listOf(credits.copy(start = 3300.0)), 3600.0)!!, 0.0)
        assertNull(PlayerLogic.creditsStart(emptyList(), 40.0))
        val recap = SkipSegment("recap", 3400.0, 3450.0)
        // The next card shows during credits only when the last flag is true and no other segment
        // covers the position; the recap spanning 3410 s hides it.
        assertTrue(PlayerLogic.showNextCard(listOf(credits), 3410.0, 3600.0, true))
        assertFalse(PlayerLogic.showNextCard(listOf(credits, recap), 3410.0, 3600.0, true))
        assertFalse(PlayerLogic.showNextCard(listOf(credits), 3410.0, 3600.0, false))
    }

    @Test
    fun labelsAndBounds() {
        // 3725.9 s is floored to 1:02:05, and NaN gives 0:00.
        assertEquals("1:02:05", PlayerLogic.formatClock(3725.9))
        assertEquals("0:00", PlayerLogic.formatClock(Double.NaN))
        // Seeks stop at 99 in a 100 s media and at 0 below the start.
        assertEquals(99.0, PlayerLogic.seekTarget(95.0, 10.0, 100.0), 0.0)
        assertEquals(0.0, PlayerLogic.seekTarget(5.0, -10.0, 100.0), 0.0)
        // Labels use a decimal comma and the Unicode minus sign, and delays are clamped to 120 000
        // ms in size.
        assertEquals("−1,5 s", PlayerLogic.formatDelay(-1500))
        assertEquals(-120_000, PlayerLogic.clampDelayMs(-200_000))
        assertEquals("0,75×", PlayerLogic.rateLabel(0.75))
        val groups = PlayerLogic.groupSources(listOf("A", "B", "A").mapIndexed { i, g -> SourceItem("$i", "s", "", false, g) })
        // Only adjacent items share a group, so A, B, A stays three groups.
        assertEquals(listOf("A", "B", "A"), groups.map { it.first })
    }

    @Test
    fun openRequestKeepsWhatItCanUse() {
        // A request with an odd value in most fields, used to check what fromJson trims, clamps,
        // defaults or drops.
        val r = OpenRequest.fromJson(JSONObject("""{"url":" https://a.example/v ","startPosition":-3,"networkCachingMs":90000,"subMode":" ",
            "headers":{"Referer":"https://a.example"},"subtitles":[{"lang":"fr"},{"url":"https://a.example/s.srt"}],
            "skipSegments":[{"kind":"recap","start":50,"end":80},{"kind":"intro","start":10,"end":12.5},{"kind":"intro","start":5,"end":30}],
            "sources":[{"id":42,"label":"VF"},{"id":"x"}],"nextEpisode":{"still":" "},
            "episodes":{"items":[{"season":3,"episode":2,"current":true,"progress":1.7},{"episode":1}]}}"""))!!
        assertEquals("https://a.example/v", r.url)
        // A negative start becomes 0, the 90 000 ms caching is capped at 60 000 and a blank
        // subMode falls back to auto.
        assertEquals(listOf(0.0, 60000, "auto"), listOf(r.startPosition, r.networkCachingMs, r.subMode))
        assertEquals(mapOf("Referer" to "https://a.example"), r.headers)
        // The subtitle without a url is dropped.
        assertEquals(listOf("https://a.example/s.srt"), r.subtitles.map { it.url })
        // The 10 to 12.5 s intro lying inside the 5 to 30 s one is dropped, and the rest are
        // sorted by start.
        assertEquals(listOf(5.0, 50.0), r.skipSegments.map { it.start })
        // The numeric id 42 becomes the string "42", and the second source is dropped.
        assertEquals(listOf("42"), r.sources.map { it.id })
        assertEquals(NextEpisodeInfo("", null), r.nextEpisode)
        assertEquals(3, r.episodes!!.current)
        // Only the first episode item is kept, and its progress of 1.7 is clamped to 1.0.
        assertEquals(listOf(1.0), r.episodes!!.items.map { it.progress })
        assertNull(OpenRequest.parseEpisodes(JSONObject("{}")))
    }
}
