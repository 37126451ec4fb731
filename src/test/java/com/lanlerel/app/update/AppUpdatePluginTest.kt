/*
 * Tests the LaststreamUpdate plugin against a local HTTPS TestServer. Each test builds a 300
 * 000-byte payload and its SHA-256, posts install with a URL and hash, and awaits the answer by
 * callbackId. Robolectric's package manager shadow decides whether installs are allowed, and
 * Page.intents records the settings or installer intent the plugin starts.
 */
package com.lanlerel.app.update

import android.content.Intent
import android.provider.Settings
import com.lanlerel.app.Page
import com.lanlerel.app.TestServer
import com.lanlerel.app.TestServer.Companion.send
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AppUpdatePluginTest {
    private val server = TestServer(https = true)
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val sha = UpdateLogic.sha256Hex(apk.inputStream())
    private val page = Page.launch()

    @After
    fun close() {
        page.close()
        server.close()
    }

    private fun allowInstalls(allowed: Boolean) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(allowed)

    private fun install(url: String, sha256: String = sha) =
        page.post("LaststreamUpdate", "install", """{"url":"$url","sha256":"$sha256","versionCode":42}""")

    /**
     * Awaits the answer and reads its error code, so a successful answer makes the test fail with
     * a JSONException.
     */
    private fun code(id: String) = page.await(id).getJSONObject("error").getString("code")

    @Test
    fun refusesBadRequestsAndAsksForThePermission() {
        allowInstalls(false)
        assertEquals(false, page.call("LaststreamUpdate", "canInstall").getJSONObject("data").getBoolean("allowed"))
        // A plain http URL is refused as a bad request before any permission check, and so is the
        // hash "abc".
        assertEquals("bad_request", code(install("http://localhost/app.apk")))
        assertEquals("bad_request", code(install(server.url("/app.apk"), "abc")))
        // A valid request without permission answers permission and opens the unknown-sources
        // settings for this package.
        assertEquals("permission", code(install(server.url("/app.apk"))))
        val settings = page.intents.last()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.lanlerel.app", settings.dataString)
    }

    @Test
    fun downloadsChecksAndStartsTheInstaller() {
        allowInstalls(true)
        assertEquals(true, page.call("LaststreamUpdate", "canInstall").getJSONObject("data").getBoolean("allowed"))
        page.post("LaststreamUpdate", "addListener", """{"eventName":"updateProgress"}""")
        val release = CountDownLatch(1)
        // The route blocks on the latch, so the first install is still downloading when the second
        // arrives and is answered busy.
        server.routes["/app.apk"] = { release.await(); it.send(200, apk) }
        val first = install(server.url("/app.apk"))
        assertEquals("busy", code(install(server.url("/app.apk"))))
        release.countDown()
        assertEquals("{\"started\":true}", page.await(first).getJSONObject("data").toString())
        val percents = page.messages.filter { it.optString("methodName") == "addListener" }.map { it.getJSONObject("data").getInt("percent") }
        assertEquals(100, percents.last())
        // There is more than one progress event and they never decrease, ending at 100.
        assert(percents.size > 1 && percents == percents.sorted())
        val installer = page.intents.last()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The file is stored as updates/laststream-<versionCode>.apk and served through the
        // FileProvider, with read permission granted to the installer.
        assertEquals("content://com.lanlerel.app.fileprovider/updates/laststream-42.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assert(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun rejectsAWrongHashAndAServerError() {
        allowInstalls(true)
        server.routes["/app.apk"] = { it.send(200, apk) }
        assertEquals("hash", code(install(server.url("/app.apk"), "0".repeat(64))))
        // A download rejected for its hash leaves no file at the path the installer would use.
        assertFalse(File(RuntimeEnvironment.getApplication().cacheDir, "updates/laststream-42.apk").exists())
        server.routes["/app.apk"] = { it.send(500) }
        // An HTTP 500 reply is answered as network.
        assertEquals("network", code(install(server.url("/app.apk"))))
    }
}
