/*
 * Plain JVM checks of the download and update rules, calling DownloadLogic, DownloadFiles and
 * UpdateLogic directly with no Android runtime. They cover title cleaning, notification text and
 * aggregate percent, disk-error codes, and the host, address and URL filters. They also cover
 * moves between part and final files, and the update hash, URL and percent helpers.
 */
package com.lanlerel.app.downloads

import com.lanlerel.app.update.UpdateLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException
import java.net.InetAddress
import java.net.URL

class DownloadLogicTest {
    @Test
    fun cleanTitleDropsControlsFallsBackAndCapsAt80() {
        assertEquals("Film", DownloadLogic.cleanTitle(" Fi\u0000lm\n "))
        assertEquals(DownloadLogic.FALLBACK_TITLE, DownloadLogic.cleanTitle("\t "))
        val long = DownloadLogic.cleanTitle("a".repeat(78) + "  " + "b".repeat(20))
        // The 100-character title is cut to 78 a's plus an ellipsis, so the blank at the cut is
        // not kept before the ellipsis.
        assertEquals("a".repeat(78) + "…", long)
    }

    @Test
    fun notificationAggregatesOnlyKnownTotals() {
        val jobs = listOf(JobSnapshot("a", 50, 100), JobSnapshot("b", 900, 300), JobSnapshot("c", 10, null))
        // Only known totals count, and the expected 87 fits b's 900 bytes being capped at its
        // total of 300: (50 + 300) / (100 + 300) = 87.5, shown as 87; c still counts in "3
        // téléchargements".
        assertEquals(NotificationContent("3 téléchargements", "Téléchargement en cours · 87 %", 87), DownloadLogic.notification(jobs))
        // A zero total counts as unknown, giving -1, and with no known total the text carries no
        // percent.
        assertEquals(-1, DownloadLogic.aggregatePercent(listOf(JobSnapshot("c", 10, 0))))
        assertEquals("Téléchargement en cours", DownloadLogic.notification(listOf(JobSnapshot("c", 10, null))).text)
    }

    @Test
    fun diskErrorCodeFindsAFullDiskInTheCauseChain() {
        // The full-disk message is only in the cause, so the cause chain is searched; a null
        // message gives store_failed.
        assertEquals("store_full", DownloadLogic.diskErrorCode(IOException("write", IOException("ENOSPC (No space left on device)"))))
        assertEquals("store_failed", DownloadLogic.diskErrorCode(IOException(null as String?)))
        assertEquals("store_full", DownloadLogic.codeOf(IOException("Disk quota exceeded")))
        assertEquals("store_failed", DownloadLogic.codeOf(IllegalStateException()))
    }

    @Test
    fun onlyPublicHostsAddressesAndHttpsPass() {
        for (h in listOf("cdn.example.com", "video.example.com.", "xn--bcher-kva.example"))
            assertTrue(h, DownloadLogic.isPublicHostName(h))
        for (h in listOf("localhost", "nas", "printer.local.", "a.internal", "x.localhost", "a_b.example.com", "-a.example.com", "host.123"))
            assertFalse(h, DownloadLogic.isPublicHostName(h))
        for (a in listOf("8.8.8.8", "2606:4700::1", "::8.8.8.8", "2002:0808:0808::1"))
            assertTrue(a, DownloadLogic.isPublicAddress(InetAddress.getByName(a)))
        // The 6to4 prefix passes or fails with its embedded IPv4 address, and IPv4-mapped loopback
        // is refused like plain loopback.
        for (a in listOf("10.1.2.3", "172.20.0.1", "192.168.1.1", "100.64.0.1", "169.254.1.1", "198.18.0.1", "203.0.113.5",
            "224.0.0.1", "0.1.2.3", "fd00::1", "fe80::1", "::ffff:127.0.0.1", "2002:0a00:0001::1", "2001:0:1::1", "2001:db8::1", "64:ff9b::a00:1"))
            assertFalse(a, DownloadLogic.isPublicAddress(InetAddress.getByName(a)))
        // Userinfo and a non-default port are refused even over HTTPS, while an explicit :443
        // passes.
        assertFalse(DownloadLogic.isUrlAllowed(URL("https://user@cdn.example.com/a"), false))
        assertFalse(DownloadLogic.isUrlAllowed(URL("https://cdn.example.com:8443/a"), false))
        assertTrue(DownloadLogic.isUrlAllowed(URL("https://cdn.example.com:443/a"), false))
        assertFalse(DownloadLogic.isRedirectAllowed(URL("https://a.example.com/"), URL("http://b.example.com/"), true))
        assertTrue(DownloadLogic.isRedirectAllowed(URL("http://a.example.com/"), URL("http://b.example.com/"), true))
    }

    @Test
    fun filesMoveBetweenPartAndFinal() {
        val dir = TemporaryFolder().apply { create() }
        val files = DownloadFiles(dir.root)
        files.write("a", 0, byteArrayOf(1, 2, 3))
        files.finalize("a")
        // Finalising twice is accepted, and appending afterwards makes the file a part again: its
        // size is 4 and it has no final path.
        files.finalize("a")
        files.openAppend("a").use { it.write(4) }
        assertEquals(4, files.size("a"))
        assertEquals(null, files.finalPath("a"))
        assertTrue(runCatching { files.truncate("a", 5) }.isFailure)
        assertTrue(runCatching { files.finalize("none") }.isFailure)
        dir.delete()
    }

    @Test
    fun updateRulesTrimCaseAndLength() {
        val sha = "AB".repeat(32)
        assertTrue(UpdateLogic.isSha256(" $sha "))
        assertTrue(UpdateLogic.sameHash(sha, sha.lowercase()))
        assertFalse(UpdateLogic.isDownloadUrl("https://a.b"))
        assertFalse(UpdateLogic.isDownloadUrl("https://example.com/a b.apk"))
        assertEquals(-1, UpdateLogic.percent(5, 0))
        // 5 of 200 is 2.5 %, floored to 2; more done than total is capped at 100; a zero total
        // gives -1.
        assertEquals(2, UpdateLogic.percent(5, 200))
        assertEquals(100, UpdateLogic.percent(300, 200))
    }
}
