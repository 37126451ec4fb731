/*
 * Exercises TransferEngine against a local HTTP server, storing through DownloadFiles in a
 * temporary folder, and then tests DownloadRunner's scheduling. Routes shape each case: ranged
 * answers resumes, while others send HTML, error statuses, short bodies or redirect chains. Each
 * expected result or TransferException code is checked. The shared engine reaches the plain-http
 * localhost server; the one also built with checkAddresses and a loopback resolver refuses it.
 */
package com.lanlerel.app.downloads

import com.lanlerel.app.TestServer
import com.lanlerel.app.TestServer.Companion.send
import com.sun.net.httpserver.HttpExchange
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class TransferTest {
    private val server = TestServer()
    private val dir = TemporaryFolder().apply { create() }
    private val files = DownloadFiles(dir.root)
    private val engine = TransferEngine(files, allowInsecure = true)
    private val body = ByteArray(700_000) { (it * 7 % 256).toByte() }

    @After
    fun close() {
        server.close()
        dir.delete()
    }

    /** Answers Range requests on [body]: 200 from zero, 206 for the rest, 416 past the end. */
    private fun ranged(ex: HttpExchange) {
        // Expects a Range header of the form bytes=N-; the fresh download below succeeds through
        // from == 0, so the engine sends bytes=0- even with nothing stored.
        val from = ex.requestHeaders.getFirst("Range").removePrefix("bytes=").removeSuffix("-").toInt()
        when {
            from == 0 -> ex.send(200, body, "ETag" to "\"v1\"")
            from < body.size -> ex.send(206, body.copyOfRange(from, body.size), "ETag" to "\"v1\"",
                "Content-Range" to "bytes $from-${body.size - 1}/${body.size}")
            else -> ex.send(416, headers = arrayOf("Content-Range" to "bytes */${body.size}"))
        }
    }

    private fun run(id: String, path: String, maxBytes: Long? = null, on: TransferEngine = engine) =
        on.run(TransferRequest(id, server.url(path), maxBytes = maxBytes), { false }, {})

    /**
     * Stored files are named from the id's hash, part or final alike, so this finds either one by
     * that prefix.
     */
    private fun content(id: String) = dir.root.listFiles()!!.single { it.name.startsWith(DownloadFiles.hash(id)) }.readBytes()

    private fun code(block: () -> Unit) = try { block(); "none" } catch (e: TransferException) { e.code }

    @Test
    fun downloadsWholeResumesAndFinishesAPartial() {
        server.routes["/f"] = ::ranged
        val progress = mutableListOf<Progress>()
        val whole = engine.run(TransferRequest("whole", server.url("/f")), { false }, { progress += it })
        assertEquals(TransferResult(body.size.toLong(), body.size.toLong(), "\"v1\"", null), whole)
        assertEquals(body.size.toLong(), progress.last().bytesDone)
        assertArrayEquals(body, content("whole"))

        files.write("part", 0, body.copyOf(1000))
        // 1000 bytes are already stored, so the request asks from 1000 and the 206 answer is
        // appended.
        assertEquals(body.size.toLong(), run("part", "/f").bytesDone)
        assertArrayEquals(body, content("part"))

        files.write("done", 0, body)
        // With every byte stored the request starts past the end; the 416 answer counts as
        // complete and no ETag is kept.
        assertEquals(TransferResult(body.size.toLong(), body.size.toLong()), run("done", "/f"))
    }

    @Test
    fun restartsFromZeroWhenAResumeIsAnsweredWith200() {
        server.routes["/f"] = { it.send(200, body) }
        files.write("r", 0, ByteArray(1000))
        // The server ignores Range and answers 200, so the 1000 stored zero bytes are dropped and
        // the file is rewritten from the start.
        assertEquals(body.size.toLong(), run("r", "/f").bytesDone)
        assertArrayEquals(body, content("r"))
    }

    @Test
    fun followsRelativeRedirectsUpToFive() {
        server.routes["/f"] = ::ranged
        for (i in 1..6) server.routes["/r$i"] = { it.send(302, headers = arrayOf("Location" to if (i == 1) "f" else "r${i - 1}")) }
        // /r5 → r4 → … → r1 → f takes five relative redirects and is followed; /r6 needs a sixth
        // and fails with content.
        assertEquals(body.size.toLong(), run("a", "/r5").bytesDone)
        assertEquals("content", code { run("b", "/r6") })
    }

    @Test
    fun mapsServerAnswersToCodes() {
        server.routes["/html"] = { it.send(200, "<html>".toByteArray(), "Content-Type" to "text/html") }
        server.routes["/gone"] = { it.send(410) }
        server.routes["/busy"] = { it.send(503) }
        server.routes["/big"] = { it.send(200, body) }
        server.routes["/short"] = { ex -> ex.sendResponseHeaders(200, 1000); ex.responseBody.write(ByteArray(10)) }
        assertEquals("link_expired", code { run("h", "/html") })
        // The refused HTML body leaves nothing stored.
        assertFalse(files.size("h") > 0)
        assertEquals("link_expired", code { run("g", "/gone") })
        assertEquals("network", code { run("n", "/busy") })
        assertEquals("quota_exceeded", code { run("q", "/big", maxBytes = 1000) })
        // 700 000 bytes exceed maxBytes 1000, giving quota_exceeded; the short route promises 1000
        // bytes, sends 10 and closes, which counts as a network error.
        assertEquals("network", code { run("s", "/short") })
        val checked = TransferEngine(files, allowInsecure = true, checkAddresses = true,
            resolver = { listOf(InetAddress.getByName("127.0.0.1")) })
        assertEquals("content", code { run("c", "/big", on = checked) })
    }

    private class Calls : JobCallbacks {
        val results = LinkedBlockingQueue<String>()
        override fun onProgress(p: Progress) {}
        override fun onDone(r: TransferResult) { results += "done ${r.bytesDone}" }
        override fun onError(code: String) { results += code }
        /**
         * Returns null after 10 s, so a missing callback fails the assertion instead of hanging.
         */
        fun next() = results.poll(10, TimeUnit.SECONDS)
    }

    @Test
    fun runnerRunsFourAtOnceReplacesAndCancels() {
        val runner = DownloadRunner(replaceWaitMs = 200)
        val running = AtomicInteger()
        val peak = AtomicInteger()
        val release = CountDownLatch(1)
        val calls = Calls()
        for (i in 1..6) runner.start(TransferRequest("j$i", "u"), "t", calls, { true }) { _, cancelled, _, _ ->
            peak.accumulateAndGet(running.incrementAndGet(), ::maxOf)
            while (!cancelled() && !release.await(5, TimeUnit.MILLISECONDS)) {}
            running.decrementAndGet()
            if (cancelled()) throw TransferException("cancelled")
            TransferResult(1)
        }
        // Six jobs block until release or cancellation; once four run, the other two wait.
        while (running.get() < 4) Thread.sleep(5)
        runner.cancel("j1")
        assertEquals("cancelled", calls.next())
        release.countDown()
        // Cancelling j1 and releasing the rest lets the two waiting jobs run too, so five finish
        // with result 1, while peak shows at most four ever ran together.
        repeat(5) { assertEquals("done 1", calls.next()) }
        assertEquals(4, peak.get())

        // Through the engine: a new job with the same id aborts the running transfer, and the last one completes.
        server.routes["/slow"] = { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            for (i in 0 until body.size step 100) { ex.responseBody.write(body, i, 100); ex.responseBody.flush(); Thread.sleep(20) }
        }
        server.routes["/f"] = ::ranged
        val first = Calls()
        val second = Calls()
        runner.start(TransferRequest("x", server.url("/slow")), "t", first, { true }, engine::run)
        // Waits until the slow transfer has stored data, so the replacement starts mid-transfer.
        while (files.size("x") < 100) Thread.sleep(5)
        runner.start(TransferRequest("x", server.url("/f")), "t", second, { true }, engine::run)
        assertEquals("cancelled", first.next())
        // The replacement with the same id completes the whole body from /f once the first job is
        // reported cancelled.
        assertEquals("done ${body.size}", second.next())

        // A job that ignores its cancellation is not awaited forever (remove then fails with store_failed).
        val stuck = CountDownLatch(1)
        val started = CountDownLatch(1)
        runner.start(TransferRequest("y", "u"), "t", Calls(), { true }) { _, _, _, _ -> started.countDown(); stuck.await(); TransferResult(0) }
        started.await()
        // The job never checks its cancellation, so cancelAndAwait gives up after 100 ms and
        // returns false; stuck is released afterwards so the worker can end.
        assertFalse(runner.cancelAndAwait("y", 100))
        stuck.countDown()
    }
}
