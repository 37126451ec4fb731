/*
 * Turns a JSON open request into an OpenRequest, rejecting it when the trimmed url is empty and
 * otherwise filling every field with a default or a sanitised value. fromJson reads the scalar
 * fields itself and hands each nested array or object to one companion helper. Each helper skips
 * entries that are not JSON objects or that lack their required keys, rather than failing the
 * whole request. The helpers share no state and can be called in any order.
 */
package com.lanlerel.app.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Requête d'ouverture du player, désérialisée depuis un objet JSON.
 *
 * Champs `skipSegments`, `headers`, `sources`, `episodes`, `networkCachingMs` :
 *  - `skipSegments` : segments à passer (intro/générique), triés par début ;
 *    ceux de moins de 3 s ou à début négatif sont ignorés ;
 *  - `headers` : en-têtes associés à l'URL ;
 *  - `sources` : sources alternatives (id + libellé obligatoires) ;
 *  - `episodes` : données de la grille épisodes (saisons + épisodes) ;
 *  - `networkCachingMs` : cache réseau (ms), défaut 3000, borné entre 1000 et 60000.
 */
data class OpenRequest(
    val url: String,
    val title: String = "",
    val subtitle: String = "",
    val startPosition: Double = 0.0,
    val preferredAudioLang: String = "",
    val preferredSubLang: String = "",
    val subMode: String = "auto",
    val subtitles: List<SubtitleSource> = emptyList(),
    val skipSegments: List<SkipSegment> = emptyList(),
    val nextEpisode: NextEpisodeInfo? = null,
    val headers: Map<String, String> = emptyMap(),
    val sources: List<SourceItem> = emptyList(),
    val episodes: EpisodesData? = null,
    val networkCachingMs: Int = 3000
) {
    companion object {
        /**
         * Returns null only for a missing or blank url, and every other field falls back to its
         * default. A NaN or negative startPosition becomes 0.0, and networkCachingMs is clamped,
         * so 500 becomes 1000 and 90000 becomes 60000.
         */
        fun fromJson(o: JSONObject): OpenRequest? {
            val url = o.optString("url", "").trim()
            if (url.isEmpty()) return null
            return OpenRequest(
                url = url,
                title = o.optString("title", ""),
                subtitle = o.optString("subtitle", ""),
                startPosition = o.optDouble("startPosition", 0.0)
                    .let { if (it.isNaN() || it < 0) 0.0 else it },
                preferredAudioLang = o.optString("preferredAudioLang", ""),
                preferredSubLang = o.optString("preferredSubLang", ""),
                subMode = o.optString("subMode", "auto").ifBlank { "auto" },
                subtitles = parseSubtitles(o.optJSONArray("subtitles")),
                skipSegments = parseSegments(o.optJSONArray("skipSegments")),
                nextEpisode = parseNext(o.optJSONObject("nextEpisode")),
                sources = parseSources(o.optJSONArray("sources")),
                episodes = parseEpisodes(o.optJSONObject("episodes")),
                networkCachingMs = o.optInt("networkCachingMs", 3000).coerceIn(1000, 60000),
                headers = o.optJSONObject("headers")?.let { h ->
                    h.keys().asSequence().associateWith { h.optString(it) }
                } ?: emptyMap()
            )
        }

        /**
         * Keeps entries in input order; only a non-blank url is required, and lang and label
         * default to empty strings.
         */
        fun parseSubtitles(a: JSONArray?): List<SubtitleSource> {
            if (a == null) return emptyList()
            val res = mutableListOf<SubtitleSource>()
            for (i in 0 until a.length()) {
                val s = a.optJSONObject(i) ?: continue
                val u = s.optString("url", "")
                if (u.isBlank()) continue
                res += SubtitleSource(u, s.optString("lang", ""), s.optString("label", ""))
            }
            return res
        }

        fun parseSegments(a: JSONArray?): List<SkipSegment> {
            if (a == null) return emptyList()
            val res = mutableListOf<SkipSegment>()
            for (i in 0 until a.length()) {
                val s = a.optJSONObject(i) ?: continue
                // NaN serves as the missing-value sentinel, so an entry with no start or end, or
                // with a non-numeric one, is dropped.
                val start = s.optDouble("start", Double.NaN)
                val end = s.optDouble("end", Double.NaN)
                if (start.isNaN() || end.isNaN()) continue
                // For example, start 10 and end 12.5 give 2.5 s and the entry is dropped, while
                // start 10 and end 13 is kept.
                if (end - start < 3 || start < 0) continue
                res += SkipSegment(
                    kind = s.optString("kind", ""),
                    start = start,
                    end = end,
                    inferred = s.optBoolean("inferred", false),
                    confidence = if (s.has("confidence")) s.optDouble("confidence") else null
                )
            }
            return res.sortedBy { it.start }
        }

        fun parseSources(a: JSONArray?): List<SourceItem> {
            if (a == null) return emptyList()
            val res = mutableListOf<SourceItem>()
            for (i in 0 until a.length()) {
                val s = a.optJSONObject(i) ?: continue
                // Using opt plus toString accepts non-string ids, so a numeric 42 becomes "42";
                // entries without both id and label are skipped.
                val id = s.opt("id")?.toString() ?: ""
                val label = s.optString("label", "")
                if (id.isEmpty() || label.isEmpty()) continue
                res += SourceItem(
                    id = id,
                    label = label,
                    detail = s.optString("detail", ""),
                    current = s.optBoolean("current", false),
                    group = s.optString("group", "")
                )
            }
            return res
        }

        fun parseEpisodes(o: JSONObject?): EpisodesData? {
            if (o == null) return null
            val seasonsArr = o.optJSONArray("seasons")
            val seasons = mutableListOf<SeasonInfo>()
            if (seasonsArr != null) {
                for (i in 0 until seasonsArr.length()) {
                    val s = seasonsArr.optJSONObject(i) ?: continue
                    // A season needs a number key, and a blank name falls back to "Saison"
                    // followed by that number.
                    if (!s.has("number")) continue
                    val n = s.optInt("number")
                    val name = s.optString("name", "").ifBlank { "Saison $n" }
                    seasons += SeasonInfo(number = n, name = name)
                }
            }
            val itemsArr = o.optJSONArray("items")
            val items = mutableListOf<EpisodeItem>()
            if (itemsArr != null) {
                for (i in 0 until itemsArr.length()) {
                    val e = itemsArr.optJSONObject(i) ?: continue
                    // Items lacking either the season or the episode key are skipped; aired
                    // defaults to true, so an absent flag counts as aired.
                    if (!e.has("season") || !e.has("episode")) continue
                    items += EpisodeItem(
                        season = e.optInt("season"),
                        episode = e.optInt("episode"),
                        title = e.optString("title", ""),
                        still = e.optString("still", "").takeIf { it.isNotBlank() },
                        durationMin = e.optInt("durationMin", 0),
                        watched = e.optBoolean("watched", false),
                        progress = e.optDouble("progress", 0.0)
                            .let { if (it.isNaN()) 0.0 else it.coerceIn(0.0, 1.0) },
                        current = e.optBoolean("current", false),
                        aired = e.optBoolean("aired", true)
                    )
                }
            }
            // An object with no usable seasons and no usable items counts as having no episode
            // grid at all.
            if (seasons.isEmpty() && items.isEmpty()) return null
            // saison par défaut : celle de l'épisode courant, sinon la première saison, sinon 1
            val current = items.firstOrNull { it.current }?.season ?: seasons.firstOrNull()?.number ?: 1
            return EpisodesData(
                seasons = seasons,
                current = o.optInt("currentSeason", current),
                items = items
            )
        }

        fun parseNext(o: JSONObject?): NextEpisodeInfo? {
            // Any nextEpisode object that is present yields a value, even an empty one; a blank
            // still becomes null.
            if (o == null) return null
            return NextEpisodeInfo(
                title = o.optString("title", ""),
                still = o.optString("still", "").takeIf { it.isNotBlank() }
            )
        }
    }
}
