package com.lanlerel.app.downloads

import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL

/**
 * Logique pure du téléchargement : nettoyage du titre, progression agrégée,
 * codes d'erreur disque et filtre d'URL. Aucune dépendance Android/HTTP.
 */
object DownloadLogic {

    const val FALLBACK_TITLE = "Téléchargement"
    const val CHANNEL_ID = "downloads"

    private const val MAX_TITLE = 80

    // ── Titre : nettoyage pour le nom de fichier et la notification ──
    fun cleanTitle(raw: String?): String {
        // Null becomes empty and control characters are dropped before trimming, so a title made
        // only of blanks or control characters falls back to FALLBACK_TITLE.
        val t = (raw ?: "")
            .filter { !it.isISOControl() }
            .trim()
        if (t.isEmpty()) return FALLBACK_TITLE
        // The cut at MAX_TITLE - 1 plus the ellipsis caps the result at 80 chars; e.g. a 100-char
        // title keeps 79 chars, loses trailing spaces, then gets "…".
        return if (t.length > MAX_TITLE) t.substring(0, MAX_TITLE - 1).trimEnd() + "…" else t
    }

    // ── Progression agrégée (1 notification pour N téléchargements en parallèle) ──
    fun aggregatePercent(jobs: List<JobSnapshot>): Int {
        // Jobs with an unknown or zero total are left out of both sums; -1 means no percentage can
        // be shown.
        val withTotal = jobs.filter { (it.bytesTotal ?: 0L) > 0L }
        if (withTotal.isEmpty()) return -1
        val total = withTotal.sumOf { it.bytesTotal!! }
        // Clamping each job to [0, total] keeps an overshooting job from pushing the sum past 100.
        // Example: 50/100 and 300/300 give 350 * 100 / 400 = 87.
        val done = withTotal.sumOf { it.bytesDone.coerceIn(0L, it.bytesTotal!!) }
        return ((done * 100) / total).toInt().coerceIn(0, 100)
    }

    fun notification(jobs: List<JobSnapshot>): NotificationContent {
        if (jobs.isEmpty()) {
            return NotificationContent(
                title = "Téléchargements",
                text = "En attente du prochain téléchargement",
                percent = -1,
            )
        }
        val percent = aggregatePercent(jobs)
        val title = if (jobs.size > 1) "${jobs.size} téléchargements"
                    else cleanTitle(jobs.firstOrNull()?.title)
        val text = if (percent >= 0) "Téléchargement en cours · $percent %"
                   else "Téléchargement en cours"
        return NotificationContent(title, text, percent)
    }

    // ── Erreurs disque : clé i18n ──
    // Disque plein / quota dépassé (cause examinée sur 5 niveaux) → store_full ; sinon store_failed.
    fun diskErrorCode(e: Throwable): String {
        var cur: Throwable? = e
        var i = 0
        // The limit of 5 bounds the walk even if a cause chain loops back on itself.
        while (cur != null && i < 5) {
            // Matching is case-insensitive per message, and a null message counts as empty.
            val msg = (cur.message ?: "").lowercase()
            if ("no space left" in msg || "enospc" in msg || "disk quota" in msg) {
                return DownloadCode.STORE_FULL
            }
            cur = cur.cause
            i++
        }
        return DownloadCode.STORE_FAILED
    }

    // ═══ Filtre d'URL : hôtes et adresses publics uniquement ═════

    // Label DNS strict : a-z 0-9 (tirets non extrêmes).
    private val LABEL = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?$")
    // TLD : lettres (2–63) ou punycode xn--….
    private val TLD = Regex("^([a-z]{2,63}|xn--[a-z0-9-]{1,59})$")
    // Suffixes DNS locaux refusés même bien formés.
    private val LOCAL_SUFFIXES = listOf(".local", ".internal", ".localhost")

    // Nom d'hôte public : nom DNS bien formé, avec au moins un point et un TLD alphabétique.
    fun isPublicHostName(host: String?): Boolean {
        val h = (host ?: "").lowercase().removeSuffix(".") // point final FQDN ≙ même hôte
        if (h.isEmpty() || h.length > 253 || '.' !in h || h == "localhost") return false
        // These checks run after the final dot is removed, so "printer.local." is refused as well.
        for (s in LOCAL_SUFFIXES) if (h.endsWith(s)) return false
        for (l in h.split('.')) if (l.length > 63 || !LABEL.matches(l)) return false
        return TLD.matches(h.substringAfterLast('.'))
    }

    fun isPublicAddress(addr: InetAddress): Boolean {
        if (addr.isAnyLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress ||
            addr.isSiteLocalAddress || addr.isMulticastAddress) return false
        // Bytes are read as unsigned 0–255 so that range comparisons work.
        val b = addr.address.map { it.toInt() and 0xff }
        if (addr is Inet4Address) return isPublicV4(b[0], b[1], b[2])
        if (addr is Inet6Address) {
            if (b[0] and 0xfe == 0xfc) return false // ULA fc00::/7
            val v4compat = (0..11).all { b[it] == 0 } // ::a.b.c.d
            if (v4compat) return isPublicV4(b[12], b[13], b[14])
            // Ranges v6 réservés/spéciaux :
            if (b[0] == 0x20 && b[1] == 0x02) return isPublicV4(b[2], b[3], b[4]) // 6to4 2002::/16 (embed v4)
            if (b[0] == 0x20 && b[1] == 0x01 && b[2] == 0 && b[3] == 0) return false // 2001:0000::/32 Teredo
            if (b[0] == 0 && b[1] == 100 && b[2] == 255 && b[3] == 155 && b[4] == 0 && b[5] == 1) return false // 64:ff9b:1::/48 IPv4-IPv6 local-use
            if (b[0] == 0 && b[1] == 100 && b[2] == 255 && b[3] == 155 && (4..11).all { b[it] == 0 }) // 64:ff9b::/96 translat. réseau
                return isPublicV4(b[12], b[13], b[14])
            if (b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x0d && b[3] == 0xb8) return false // 2001:db8::/32 doc
        }
        return true
    }

    /**
     * Three octets suffice because every range tested here is /24 or wider.
     */
    private fun isPublicV4(a: Int, b: Int, c: Int): Boolean =
        !(a == 0 || a >= 224 || a == 10 || a == 127 ||
        (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254) ||
        // CGNAT 100.64.0.0/10 : espace d'adressage partagé opérateur
        (a == 100 && b in 64..127) ||
        // Ranges supplémentaires :
        (a == 192 && b == 0 && (c == 0 || c == 2)) || // 192.0.0.0/24 IETF + 192.0.2.0/24 doc
        (a == 192 && b == 88 && c == 99) ||            // 192.88.99.0/24 6to4-relay anycast
        (a == 198 && (b == 18 || b == 19)) ||          // 198.18.0.0/15 benchmarking
        (a == 198 && b == 51 && c == 100) ||           // 198.51.100.0/24 doc
        (a == 203 && b == 0 && c == 113)               // 203.0.113.0/24 doc
        )

    // Sans allowInsecure : https uniquement, sans userinfo, port par défaut ou 443, hôte public.
    fun isUrlAllowed(protocol: String?, host: String?, port: Int, userInfo: String?, allowInsecure: Boolean): Boolean {
        if (host.isNullOrEmpty()) return false
        // With allowInsecure, only host presence and the scheme are checked; userinfo, port and
        // host name are not.
        if (allowInsecure) return protocol == "https" || protocol == "http"
        return protocol == "https" && userInfo == null &&
            (port == -1 || port == 443) && isPublicHostName(host)
    }

    // Même contrat URL appliqué à la cible d'un redirect ; déclassement https→http refusé.
    fun isRedirectAllowed(from: URL, to: URL, allowInsecure: Boolean): Boolean =
        isUrlAllowed(to, allowInsecure) && !(from.protocol == "https" && to.protocol != "https")

    /**
     * URL.port is -1 when no port is written, which matches the default-port case above.
     */
    fun isUrlAllowed(url: URL, allowInsecure: Boolean): Boolean =
        isUrlAllowed(url.protocol, url.host, url.port, url.userInfo, allowInsecure)

    // Code d'erreur : code métier du transfert, sinon code disque pour une IOException, sinon store_failed.
    fun codeOf(e: Throwable): String = when (e) {
        is TransferException -> e.code
        is IOException -> diskErrorCode(e)
        else -> DownloadCode.STORE_FAILED
    }
}
