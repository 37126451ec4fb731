package com.lanlerel.app.player

import java.text.Normalizer
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

object PlayerLogic {

    // Vitesses de lecture proposées, de 0.5× à 2×.
    val RATES = listOf(0.5, 0.75, 1.0, 1.25, 1.5, 2.0)
    const val SEEK_STEP_S = 10.0

    fun formatClock(sec: Double): String {
        // Negative or NaN becomes 0 and fractions are truncated. 3725.9 gives "1:02:05" and 65
        // gives "1:05". Minutes are padded only when hours show.
        val t = (if (sec.isNaN() || sec < 0) 0.0 else sec).toLong()
        val h = t / 3600
        val m = (t % 3600) / 60
        val s = t % 60
        val mm = if (h > 0) m.toString().padStart(2, '0') else m.toString()
        val ss = s.toString().padStart(2, '0')
        return (if (h > 0) "$h:" else "") + "$mm:$ss"
    }

    // Index « nom ou code » -> code canonique ("fr_FR", "vff", "French" -> "fr").
    private val LANG_NAMES: Map<String, String> = mapOf(
        "fr" to "fr fra fre french francais fr-fr fr-ca fr-be fr-ch vf vff vfq",
        "en" to "en eng english anglais en-us en-gb",
        "es" to "es spa esl spanish espagnol espanol castellano",
        "de" to "de deu ger german allemand deutsch",
        "it" to "it ita italian italien italiano",
        "pt" to "pt por portuguese portugais portugues pt-br pt-pt",
        "ja" to "ja jpn japanese japonais",
        "ko" to "ko kor korean coreen",
        "zh" to "zh zho chi chinese chinois mandarin cantonese",
        "ru" to "ru rus russian russe",
        "ar" to "ar ara arabic arabe",
        "nl" to "nl nld dut dutch neerlandais",
        "pl" to "pl pol polish polonais",
        "tr" to "tr tur turkish turc",
        "sv" to "sv swe swedish suedois",
        "da" to "da dan danish danois",
        "no" to "no nor nob norwegian norvegien",
        "fi" to "fi fin finnish finnois",
        "cs" to "cs ces cze czech tcheque",
        "el" to "el ell gre greek grec",
        "he" to "he heb hebrew hebreu",
        "hi" to "hi hin hindi",
        "hu" to "hu hun hungarian hongrois",
        "ro" to "ro ron rum romanian roumain",
        "uk" to "uk ukr ukrainian ukrainien",
    ).entries.flatMap { (code, names) -> names.split(' ').map { it to code } }.toMap()

    /**
     * Lowercases and strips accents, so "Français" matches "francais".
     */
    private fun fold(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").trim()

    fun normalizeLang(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val k = fold(raw)
        // An exact match goes first, so "fr-ca" hits directly. Otherwise the part before '-' and
        // then before '_' is tried: "fr_FR" gives "fr". Unknown values give "".
        LANG_NAMES[k]?.let { return it }
        return LANG_NAMES[k.substringBefore('-').substringBefore('_')] ?: ""
    }

    // Langue d'une piste : d'abord un code entre crochets, sinon le premier mot (> 2 lettres) reconnu.
    fun langFromTrackName(name: String): String {
        val code = Regex("\\[([^\\]]+)]").find(name)?.groupValues?.get(1)
        // An unrecognised bracket code falls through to the word scan.
        if (code != null) normalizeLang(code).takeIf { it.isNotEmpty() }?.let { return it }
        // Splits on anything other than a–z or '-'. Words of two letters or fewer are skipped, so
        // short words are never read as codes.
        val words = fold(name).split(Regex("[^a-z-]+")).filter { it.length > 2 }
        for (w in words) normalizeLang(w).takeIf { it.isNotEmpty() }?.let { return it }
        return ""
    }

    // Sélection de la piste audio par LANGUE préférée. N'élit JAMAIS une autre langue.
    fun pickAudio(tracks: List<TrackInfo>, preferred: String?): TrackInfo? {
        val pref = normalizeLang(preferred)
        if (pref.isEmpty()) return null
        // Negative ids are skipped. The first exact canonical match in list order wins, otherwise
        // null.
        return tracks.firstOrNull { it.id >= 0 && it.lang == pref }
    }

    // Nom de la langue EN FRANÇAIS à partir d'un code canonique ; vide si inconnu.
    private val FR_NAMES = mapOf(
        "fr" to "Français", "en" to "Anglais", "es" to "Espagnol", "de" to "Allemand",
        "it" to "Italien", "pt" to "Portugais", "ja" to "Japonais", "ko" to "Coréen",
        "zh" to "Chinois", "ru" to "Russe", "ar" to "Arabe", "nl" to "Néerlandais",
        "pl" to "Polonais", "tr" to "Turc", "sv" to "Suédois", "da" to "Danois",
        "no" to "Norvégien", "fi" to "Finnois", "cs" to "Tchèque", "el" to "Grec",
        "he" to "Hébreu", "hi" to "Hindi", "hu" to "Hongrois", "ro" to "Roumain",
        "uk" to "Ukrainien",
    )

    fun languageName(code: String): String = FR_NAMES[normalizeLang(code)].orEmpty()

    // Intitulé lisible d'une piste : nom de langue en français (sinon nom brut sans préfixe
    // « Track N »/« Piste N »), mention forcés si besoin, puis codec et canaux en second plan.
    fun trackLabel(lang: String, rawName: String, codec: String = "", channels: Int = 0, forced: Boolean = false): String {
        val base = languageName(lang).ifEmpty {
            // This prefix match is case-sensitive. If stripping leaves nothing, the raw name is
            // kept.
            rawName.replace(Regex("^(Track|Piste)\\s*\\d+\\s*-?\\s*"), "").trim().ifEmpty { rawName }
        }
        val ch = when (channels) {
            0 -> ""
            1 -> "1.0"
            2 -> "2.0"
            6 -> "5.1"
            8 -> "7.1"
            else -> "$channels ch"
        }
        val meta = listOf(codec.uppercase(), ch).filter { it.isNotEmpty() }.joinToString(" ")
        return base + (if (forced || isForcedName(rawName)) " (forcés)" else "") +
            (if (meta.isNotEmpty()) " · $meta" else "")
    }

    /**
     * Any "forc" substring, case-insensitive, such as "Forced" or "forcés".
     */
    private fun isForcedName(n: String) = Regex("forc", RegexOption.IGNORE_CASE).containsMatchIn(n)
    private val TrackInfo.forced: Boolean get() = isForcedName(name)

    // Sous-titre préféré par langue, sinon null (jamais une autre langue). Les pistes "forcées" ne
    // sont prises que si seules elles existent pour la langue.
    fun pickSubtitle(tracks: List<TrackInfo>, preferred: String?): TrackInfo? {
        if (preferred.isNullOrBlank() || preferred.equals("off", true)) return null
        val pref = normalizeLang(preferred); if (pref.isEmpty()) return null
        val m = tracks.filter { it.id >= 0 && it.lang == pref }
        // Non-forced first, forced only when it is the sole option.
        return m.firstOrNull { !it.forced } ?: m.firstOrNull()
    }

    // Politique d'affichage des sous-titres selon le mode et la langue AUDIO effective.
    // "off" : toujours null. "auto" : préféré ; MAIS si la langue audio effective correspond
    // déjà à la préférée, n'activer que les pistes FORCÉES — jamais l'intégrale.
    // Les autres modes se comportent comme {@link pickSubtitle}.
    fun defaultSubtitle(subs: List<TrackInfo>, preferred: String?, audioLang: String, mode: String): TrackInfo? {
        if (mode == "off") return null
        if (preferred.isNullOrBlank() || preferred.equals("off", true)) return null
        val pref = normalizeLang(preferred); if (pref.isEmpty()) return null
        val m = subs.filter { it.id >= 0 && it.lang == pref }
        // When audio is already in the preferred language, only a forced track is returned. The
        // result is null even if full subtitles exist.
        if (mode == "auto" && normalizeLang(audioLang) == pref) return m.firstOrNull { it.forced }
        return m.firstOrNull { !it.forced } ?: m.firstOrNull()
    }

    // Sources regroupées par `group` consécutif (« Sources » si vide) en conservant l'ordre d'origine.
    fun groupSources(items: List<SourceItem>): List<Pair<String, List<SourceItem>>> {
        val out = ArrayList<Pair<String, MutableList<SourceItem>>>()
        for (s in items) {
            val g = s.group.ifBlank { "Sources" }
            val last = out.lastOrNull()
            // Only consecutive items merge: groups A, B, A yield three groups.
            if (last != null && last.first == g) last.second += s else out += (g to mutableListOf(s))
        }
        return out
    }

    fun episodesOf(d: EpisodesData?, season: Int): List<EpisodeItem> =
        d?.items?.filter { it.season == season }?.sortedBy { it.episode } ?: emptyList()

    fun episodeTitle(e: EpisodeItem): String =
        "É${e.episode} · " + (e.title.ifBlank { "Épisode ${e.episode}" })

    fun episodeMeta(e: EpisodeItem): String =
        if (e.durationMin > 0) "${e.durationMin} min" else ""

    // ── Marqueurs intro/récap/générique et sauts ──
    private val SKIPPABLE = setOf("intro", "recap", "preview")

    fun activeSkip(segments: List<SkipSegment>, t: Double): SkipSegment? =
        segments.firstOrNull { it.kind in SKIPPABLE && t >= it.start - 0.25 && t < it.end - 1 }

    fun skipLabel(seg: SkipSegment): String {
        val verb = when (seg.kind) {
            "intro" -> "Passer l’intro"
            "recap" -> "Passer le récap"
            "postcredits" -> "Passer la scène post-générique"
            "credits" -> "Passer le générique"
            else -> "Passer l’aperçu"
        }
        // Inferred segments get a trailing " ?".
        return verb + if (seg.inferred) " ?" else ""
    }

    // Validation STRICTE du début de générique confirmé : non inféré, confiance suffisante si
    // connue, début dans la zone terminale (15 % de la durée, plafonnée à 4 min) et avant la fin.
    private fun validCredits(seg: SkipSegment, duration: Double): Boolean =
        seg.kind == "credits" && !seg.inferred &&
            !((seg.confidence ?: 1.0) < CREDITS_MIN_CONFIDENCE) &&
            seg.start >= duration - minOf(0.15 * duration, 240.0) &&
            seg.start < duration

    // Début du générique confirmé, sinon repli à FALLBACK_TAIL_SECONDS de la fin au-delà de 50 s.
    fun creditsStart(segments: List<SkipSegment>, duration: Double): Double? {
        // Also rejects NaN. Without valid credits, 3600 s falls back to 3575, and 40 s gives null.
        if (!(duration > 0)) return null
        // The first valid segment in list order wins.
        return segments.firstOrNull { validCredits(it, duration) }?.start
            ?: if (duration > 50.0) duration - FALLBACK_TAIL_SECONDS else null
    }

    // Confiance minimale d'un générique confirmé.
    const val CREDITS_MIN_CONFIDENCE = 0.60

    // Repli : secondes avant la fin quand aucun générique valide n'est connu.
    const val FALLBACK_TAIL_SECONDS = 25.0

    // Carte "Suivant" : seulement si un épisode suivant existe et le générique engagé.
    // Jamais pendant un récap/intro en cours.
    fun showNextCard(segments: List<SkipSegment>, t: Double, duration: Double, hasNext: Boolean): Boolean {
        if (!hasNext || duration <= 0) return false
        val start = creditsStart(segments, duration) ?: return false
        if (t < start) return false
        // Overlapping intro/recap suppresses the card even past the credits start.
        return segments.none { (it.kind == "intro" || it.kind == "recap") && t >= it.start && t < it.end }
    }

    fun seekTarget(position: Double, delta: Double, duration: Double): Double =
        minOf(if (duration > 0) max(0.0, duration - 1) else Double.MAX_VALUE, max(0.0, position + delta))

    // Décalage audio/sous-titres : libellé signé, « 0 s » pour zéro.
    fun formatDelay(ms: Long): String {
        if (ms == 0L) return "0 s"
        val s = Math.abs(ms) / 1000.0
        // The French locale gives a decimal comma: 1500 becomes "+1,5 s". The negative sign is
        // U+2212.
        val f = String.format(Locale.FRANCE, "%.1f", s)
        return (if (ms > 0) "+" else "−") + f + " s"
    }

    /**
     * Bounds are ±120 s.
     */
    fun clampDelayMs(ms: Long): Long = minOf(120_000L, max(-120_000L, ms))

    fun rateLabel(r: Double): String {
        // 1.0 gives "1×" and 1.25 gives "1,25×".
        val s = if (r == r.roundToInt().toDouble()) r.roundToInt().toString() else r.toString().replace('.', ',')
        return "$s×"
    }

    // Débit d'émission : si jamais envoyé (0L) ou échu (≥ everyMs).
    fun shouldEmit(nowMs: Long, lastMs: Long, everyMs: Long): Boolean =
        lastMs == 0L || nowMs - lastMs >= everyMs
}
