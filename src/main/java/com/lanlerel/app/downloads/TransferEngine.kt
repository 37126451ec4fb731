/*
 * Downloads one request over HTTP into a partial file, resuming from the file's current size with
 * a Range header and checking each response before it appends anything. Each pass of the loop in
 * run reads the partial's size and opens a connection through connect, which checks resolved
 * addresses and follows redirects by hand. It then sorts the response by status and either streams
 * bytes through stream, restarts from zero once, or throws TransferException with a DownloadCode.
 * run's local offset, total and validators are shared with stream through the setOffset and
 * emitProgress callbacks. The registerAbort callback gets a disconnect hook for each connection
 * and is cleared with null after each pass.
 */
package com.lanlerel.app.downloads

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/** Downloads one request into its partial file, resuming with HTTP Range requests. */
class TransferEngine(
    private val files: DownloadFiles,
    private val allowInsecure: Boolean = false,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val checkAddresses: Boolean = !allowInsecure,
    private val resolver: (host: String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() },
) {

    companion object {
        const val BUFFER_SIZE = 256 * 1024                 // 256 KiB in-memory buffer
        /**
         * Forces data to storage during long bodies: a 100 MiB body syncs at 32, 64 and 96 MiB,
         * plus the final sync in stream.
         */
        const val SYNC_EVERY = 32L * 1024 * 1024           // 32 MiB between fd.sync()
        const val PROGRESS_INTERVAL_MS = 1_000L
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
        const val MAX_REDIRECTS = 5
        /**
         * Matches "bytes start-last/total", where total may be "*"; e.g. "bytes 100-199/1000"
         * gives start 100, last 199 and total 1000.
         */
        private val CONTENT_RANGE = Regex("^bytes (\\d+)-(\\d+)/(\\d+|\\*)$")
        private val UNSATISFIED_RANGE = Regex("^bytes \\*/(\\d+)$")
        private val LINK_EXPIRED_STATUS = setOf(401, 403, 404, 410)
        private val REDIRECT_STATUS = setOf(301, 302, 303, 307, 308)
    }

    // last is inclusive, so a range carries last - start + 1 bytes; total is null when the server
    // sent "*".
    private class Range(val start: Long, val last: Long, val total: Long?)

    /**
     * Runs the whole transfer with automatic resume (at most one restart from
     * zero per call) and returns the final state, or throws [TransferException]
     * with an error code.
     */
    fun run(
        req: TransferRequest,
        cancelled: () -> Boolean,
        onProgress: (Progress) -> Unit,
        registerAbort: ((() -> Unit)?) -> Unit = {},
    ): TransferResult {
        // Parsed and checked only to reject a bad request early; connect parses req.url again for
        // the actual request.
        val startUrl: URL
        try {
            startUrl = URL(req.url)
        } catch (_: Exception) {
            fail(DownloadCode.CONTENT)
        }
        if (!DownloadLogic.isUrlAllowed(startUrl, allowInsecure)) fail(DownloadCode.CONTENT)

        // Total and ETag start from the stored request so a resumed transfer is compared with what
        // was seen before; lastModified is only filled from responses.
        var totalBytes: Long? = req.bytesTotal
        var etag: String? = req.etag
        var lastModified: String? = null
        var offset = 0L
        var restarted = false
        // Throttles emitProgress: the first call always fires, later unforced ones only after
        // PROGRESS_INTERVAL_MS; e.g. after an emit at 1000 ms, a call at 1500 is skipped and one
        // at 2000 fires.
        var lastEmitAt = 0L
        var emitted = false

        fun emitProgress(force: Boolean) {
            val now = clock()
            if (force || !emitted || now - lastEmitAt >= PROGRESS_INTERVAL_MS) {
                emitted = true
                lastEmitAt = now
                onProgress(Progress(offset, totalBytes, etag, lastModified))
            }
        }

        fun success(): TransferResult {
            emitProgress(force = true)
            return TransferResult(offset, totalBytes, etag, lastModified)
        }

        // Allows one restart per run; a second mismatch ends with RANGE_MISMATCH instead of
        // looping. Forgetting the total and validators lets the next pass send bytes=0- and take
        // the new object's metadata.
        fun restartOrFail() {
            if (restarted) fail(DownloadCode.RANGE_MISMATCH)
            restarted = true
            disk { files.truncate(req.id, 0) }
            offset = 0L; totalBytes = null; etag = null; lastModified = null
        }

        while (true) {
            if (cancelled()) fail(DownloadCode.CANCELLED)
            // The offset always comes from the file's real size, so bytes written before an
            // earlier failure are reused.
            offset = files.size(req.id)
            val knownTotal = totalBytes
            if (knownTotal != null && offset > knownTotal) {
                // Partial larger than the declared source size: discard it.
                disk { files.truncate(req.id, 0) }
                offset = 0L
            }
            // Fails a stored total above maxBytes before any connection is made.
            checkQuota(req, totalBytes)
            // A zero total never counts as complete here, so an empty object is still fetched.
            if (totalBytes != null && totalBytes!! > 0 && offset == totalBytes!!) {
                // Already complete: nothing left to request.
                return success()
            }
            val conn = connect(req.url, offset, cancelled, registerAbort)
            try {
                // An IOException while reading the status becomes NETWORK, or CANCELLED if an
                // abort was requested.
                val code = try { conn.responseCode } catch (_: IOException) { netFail(cancelled) }
                val contentTypeHeader = conn.contentType.orEmpty().lowercase()
                val htmlBody = "text/html" in contentTypeHeader
                // Runs before the status switch, so even a 206 HTML body with a valid range is
                // rejected.
                if ((code == 200 || code == 206) && htmlBody) {
                    // A 2xx HTML body is treated as an error page of an expired link.
                    fail(DownloadCode.LINK_EXPIRED)
                }
                when {
                    code in LINK_EXPIRED_STATUS -> fail(DownloadCode.LINK_EXPIRED)
                    code == 429 || code >= 500 -> fail(DownloadCode.NETWORK)
                    code == 200 -> {
                        if (offset > 0) {
                            // Server ignored Range: a 200 never continues a partial.
                            restartOrFail(); continue
                        }
                        // contentLengthLong is -1 without a length header; null means an unknown
                        // size, and the streamed length then becomes the total.
                        var contentLength: Long? = conn.contentLengthLong
                        if (contentLength!! < 0) contentLength = null
                        checkQuota(req, contentLength)
                        etag = conn.getHeaderField("ETag")
                        lastModified = conn.getHeaderField("Last-Modified")
                        if (contentLength != null) totalBytes = contentLength
                        // Appends from 0 because offset is 0 here, so the partial is empty.
                        offset = stream(conn, req, 0L, cancelled, ::emitProgress) { offset = it }
                        // A body shorter or longer than the declared length fails as NETWORK; the
                        // bytes already appended stay in the partial file.
                        if (contentLength != null && offset != contentLength) netFail(cancelled)
                        totalBytes = offset
                        return success()
                    }
                    code == 206 -> {
                        // A missing or malformed Content-Range yields null and leads to a restart.
                        val range = CONTENT_RANGE.matchEntire(conn.getHeaderField("Content-Range").orEmpty())
                            ?.let { m ->
                                Range(
                                    m.groupValues[1].toLong(),
                                    m.groupValues[2].toLong(),
                                    m.groupValues[3].toLongOrNull(),
                                )
                            }
                        val responseEtag = conn.getHeaderField("ETag")
                        // Accepted only if the range starts at our offset, is ordered, ends before
                        // any declared total, agrees with a known total, and has no differing
                        // ETag; a missing ETag on either side is not a mismatch. E.g. with offset
                        // 500 and total 1000, "bytes 500-999/1000" passes and "bytes 0-999/1000"
                        // restarts.
                        val valid = range != null &&
                            range.start == offset &&
                            range.last >= range.start &&
                            (range.total == null || (
                                range.last < range.total &&
                                    (totalBytes == null || range.total == totalBytes)
                                )) &&
                            (etag == null || responseEtag == null || responseEtag == etag)
                        if (range == null || !valid) {
                            restartOrFail(); continue
                        }
                        // The quota uses the server's total, which is null for "*" and then skips
                        // the check.
                        checkQuota(req, range.total)
                        if (totalBytes == null) totalBytes = range.total
                        if (etag == null) etag = responseEtag
                        if (lastModified == null) lastModified = conn.getHeaderField("Last-Modified")
                        offset = stream(conn, req, offset, cancelled, ::emitProgress) { offset = it }
                        // Exactly range.last + 1 must be reached; e.g. a range of 500-999 streamed
                        // from 500 must end at 1000.
                        if (offset != range.last + 1) netFail(cancelled)
                        val expected = totalBytes
                        if (expected == null) {
                            totalBytes = offset
                            return success()
                        }
                        if (offset < expected) {
                            // The server sent a range ending before the total:
                            // request the rest from the new offset.
                            continue
                        }
                        return success()
                    }
                    code == 416 -> {
                        // A 416 reports the object's size in Content-Range (`bytes */size`).
                        val reported = UNSATISFIED_RANGE
                            .matchEntire(conn.getHeaderField("Content-Range").orEmpty())
                            ?.groupValues?.get(1)?.toLongOrNull()
                        if (reported == null || reported != offset ||
                            (totalBytes != null && totalBytes != offset)) {
                            restartOrFail()
                        } else {
                            // The partial is exactly the reported object: complete.
                            totalBytes = offset
                            return success()
                        }
                    }
                    else -> fail(DownloadCode.CONTENT)
                }
            } finally {
                // Runs on return, continue and throw, so each connection is closed and its abort
                // hook cleared before the next pass or exit.
                conn.disconnect()
                registerAbort(null)
            }
        }
    }

    // Copies the body onto the end of req.id's partial and returns the offset after the last byte.
    // Each offset is published through setOffset before emit, so run's offset tracks written bytes
    // even when this throws. Both streams are closed on every path.
    private fun stream(
        conn: HttpURLConnection,
        req: TransferRequest,
        fromOffset: Long,
        cancelled: () -> Boolean,
        emit: (Boolean) -> Unit,
        setOffset: (Long) -> Unit,
    ): Long {
        val input = try { conn.inputStream } catch (_: IOException) { netFail(cancelled) }
        val output = try {
            files.openAppend(req.id)
        } catch (error: IOException) {
            // The input is closed here because the try/finally below has not started yet.
            input.close(); fail(DownloadLogic.diskErrorCode(error))
        }
        try {
            val buffer = ByteArray(BUFFER_SIZE)
            var offset = fromOffset
            var sinceSync = 0L
            while (true) {
                if (cancelled()) fail(DownloadCode.CANCELLED)
                val read = try { input.read(buffer) } catch (_: IOException) { netFail(cancelled) }
                if (read < 0) break
                // A zero-length read loops back without writing or emitting.
                if (read == 0) continue
                try {
                    output.write(buffer, 0, read)
                    offset += read
                    sinceSync += read
                    if (sinceSync >= SYNC_EVERY) {
                        output.fd.sync(); sinceSync = 0
                    }
                } catch (error: IOException) {
                    fail(DownloadLogic.diskErrorCode(error))
                }
                // Publish the written offset, then abort once past the quota.
                val max = req.maxBytes
                // Checked after writing, so the over-limit bytes are in the file; e.g. with
                // maxBytes 1000, 900 plus a 256-byte read gives 1156, which is published, then
                // QUOTA_EXCEEDED is thrown.
                if (max != null && offset > max) {
                    setOffset(offset); fail(DownloadCode.QUOTA_EXCEEDED)
                }
                setOffset(offset)
                emit(false)
            }
            // The final flush and sync come only after end of stream, so a returned offset counts
            // bytes forced to storage.
            try { output.flush(); output.fd.sync() } catch (error: IOException) {
                fail(DownloadLogic.diskErrorCode(error))
            }
            return offset
        } finally {
            // Close errors are swallowed so they never replace an exception already in flight.
            try { output.close() } catch (_: IOException) {}
            try { input.close() } catch (_: IOException) {}
        }
    }

    private fun fail(code: String): Nothing = throw TransferException(code)

    private fun netFail(cancelled: () -> Boolean): Nothing {
        // A failure caused by the user's own abort is reported as cancelled.
        if (cancelled()) throw TransferException(DownloadCode.CANCELLED)
        throw TransferException(DownloadCode.NETWORK)
    }

    // Turns an IOException from a file operation into the disk error code that DownloadLogic
    // picks.
    private inline fun disk(action: () -> Unit) {
        try { action() } catch (error: IOException) { fail(DownloadLogic.diskErrorCode(error)) }
    }

    // A null size or no maxBytes skips the check; a size equal to maxBytes passes.
    private fun checkQuota(req: TransferRequest, size: Long?) {
        val max = req.maxBytes
        if (size != null && max != null && size > max) fail(DownloadCode.QUOTA_EXCEEDED)
    }

    /**
     * Immediately before each connect: skipped when [checkAddresses] is off;
     * otherwise the host must resolve to at least one address and every
     * resolved address must be public. HttpURLConnection still resolves the
     * host by itself afterwards.
     */
    private fun checkResolved(url: URL, cancelled: () -> Boolean) {
        if (!checkAddresses) return
        // Strips the brackets of an IPv6 literal so the resolver gets the bare address.
        val host = url.host.removePrefix("[").removeSuffix("]")
        val addresses = try {
            resolver(host)
        } catch (_: Exception) {
            netFail(cancelled)
        }
        if (addresses.isEmpty()) netFail(cancelled)
        // One non-public address among several rejects the whole host as CONTENT.
        if (addresses.any { !DownloadLogic.isPublicAddress(it) }) fail(DownloadCode.CONTENT)
    }

    /**
     * GET with Range and a registered abort (disconnect on a daemon thread).
     * Redirects are followed by hand, with each target re-checked, up to
     * [MAX_REDIRECTS]. Any other response is returned with the stream open.
     */
    private fun connect(
        startUrl: String,
        offset: Long,
        cancelled: () -> Boolean,
        registerAbort: ((() -> Unit)?) -> Unit,
    ): HttpURLConnection {
        var url = try {
            URL(startUrl)
        } catch (_: Exception) {
            fail(DownloadCode.CONTENT)
        }
        var redirects = 0
        while (true) {
            // Runs for the start URL and for each redirect target, before that hop's connection is
            // opened.
            checkResolved(url, cancelled)
            val conn = try {
                url.openConnection() as HttpURLConnection
            } catch (_: Exception) {
                netFail(cancelled)
            }
            // Registered before the request is sent, so a cancel during connect or header reading
            // can disconnect this hop.
            registerAbort {
                // disconnect() may block: run it on a daemon thread.
                Thread { try { conn.disconnect() } catch (_: Exception) {} }
                    .apply { isDaemon = true }.start()
            }
            // An abort may have fired before this connection was registered.
            if (cancelled()) { conn.disconnect(); fail(DownloadCode.CANCELLED) }
            // Automatic redirects are off so each hop passes checkResolved and isRedirectAllowed.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.requestMethod = "GET"
            // Open-ended from offset; a fresh download sends bytes=0-, which run accepts as either
            // 200 or 206.
            conn.setRequestProperty("Range", "bytes=$offset-")
            // identity: no transparent compression, so byte offsets match the file.
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("Connection", "close")
            val code = try { conn.responseCode } catch (_: Exception) {
                conn.disconnect(); netFail(cancelled)
            }
            // Any non-redirect status, errors included, is returned open; run reads the status
            // again and disconnects in its finally.
            if (code !in REDIRECT_STATUS) return conn
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // Pre-increment means five hops are followed and a sixth Location fails.
            if (location.isNullOrBlank() || ++redirects > MAX_REDIRECTS) {
                fail(DownloadCode.CONTENT)
            }
            // Resolved against the current URL so relative Location values work.
            val next = try { URL(url, location) } catch (_: Exception) { fail(DownloadCode.CONTENT) }
            if (!DownloadLogic.isRedirectAllowed(url, next, allowInsecure)) {
                fail(DownloadCode.CONTENT)
            }
            url = next
        }
    }
}
