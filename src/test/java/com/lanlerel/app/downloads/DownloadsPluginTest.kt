/*
 * Drives the downloads plugin through the page bridge under Robolectric. It covers argument checks
 * on start; the write, size, truncate, finalize, localPath, usage and remove calls; the
 * notification-permission prompt; and the foreground service that shows running jobs and stops
 * after an idle grace period. Each test gets its own launched page, closed after it.
 */
package com.lanlerel.app.downloads

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import com.lanlerel.app.Page
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DownloadsPluginTest {
    private val page = Page.launch()

    @After
    fun close() = page.close()

    private fun call(method: String, options: String) = page.call("LaststreamDownloads", method, options)
    private fun data(method: String, options: String) = call(method, options).optJSONObject("data") ?: JSONObject()
    /**
     * getJSONObject throws when the call returned data, so this also asserts that the call failed.
     */
    private fun code(method: String, options: String) = call(method, options).getJSONObject("error").getString("code")

    @Test
    fun startValidatesAndRefusesAnythingButPublicHttps() {
        // Each of these is refused with content: no id, no url, plain http to localhost, and https
        // to a loopback address.
        assertEquals("content", code("start", """{"url":"https://example.com/a"}"""))
        assertEquals("content", code("start", """{"id":"a"}"""))
        assertEquals("content", code("start", """{"id":"a","url":"http://localhost:1/a"}"""))
        assertEquals("content", code("start", """{"id":"a","url":"https://127.0.0.1/a","title":"Film"}"""))
        assertEquals("{}", data("cancel", """{"id":"a"}""").toString())
    }

    @Test
    fun storesWhatThePageWrites() {
        val id = """"id":"film-1""""
        assertEquals(0, data("size", "{$id}").getLong("size"))
        data("write", """{$id,"offset":0,"data":"aGVsbG8="}""")
        // Offset 9 lies past the end of the stored bytes, so the write fails instead of leaving a
        // gap; "A" is not valid base64 and is refused as content.
        assertEquals("store_failed", code("write", """{$id,"offset":9,"data":"aGVsbG8="}"""))
        assertEquals("content", code("write", """{$id,"offset":0,"data":"A"}"""))
        data("truncate", """{$id,"len":3}""")
        assertEquals(3, data("size", "{$id}").getLong("size"))
        // Until finalize the data is only a part file, which has no local path.
        assertEquals("not_found", code("localPath", "{$id}"))
        data("finalize", "{$id}")
        val path = data("localPath", "{$id}")
        assertEquals("hel", File(path.getString("path")).readText())
        assertEquals("file://" + path.getString("path"), path.getString("uri"))
        val usage = data("usage", "{}")
        assertTrue(usage.getLong("used") == 3L && usage.getLong("available") > 0)
        data("remove", "{$id}")
        assertEquals("not_found", code("localPath", "{$id}"))
        // remove drops the final file, so both the path lookup and the size return to their empty
        // answers.
        assertEquals(0, data("size", "{$id}").getLong("size"))
    }

    private fun answerNotifications(grant: Boolean): JSONObject {
        val activity = page.host.get()
        val before = shadowOf(activity).lastRequestedPermission
        val id = page.post("LaststreamDownloads", "requestNotifications")
        // The prompt is pending once the platform has flagged it, just after Robolectric records it.
        while (shadowOf(activity).lastRequestedPermission === before ||
            !ReflectionHelpers.getField<Boolean>(activity, "mHasCurrentPermissionsRequest")) page.runDue()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Granting in the shadow before the result arrives lets the plugin read the new state when
        // it answers.
        if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivered as the system does, which also ends the pending prompt.
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(Int::class.java, request.requestCode),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, answer))
        return page.await(id).getJSONObject("data")
    }

    @Test
    fun requestNotificationsReportsTheStateAfterThePrompt() {
        // Denied, then granted, on one page: each call opens a fresh prompt, which the loop in
        // answerNotifications spots through a changed request object.
        assertEquals(false, answerNotifications(grant = false).getBoolean("granted"))
        assertEquals(true, answerNotifications(grant = true).getBoolean("granted"))
    }

    @Test
    fun serviceShowsTheRunningJobsAndStopsWhenIdle() {
        val release = CountDownLatch(1)
        val job = object : JobCallbacks {
            override fun onProgress(p: Progress) {}
            override fun onDone(r: TransferResult) {}
            override fun onError(code: String) {}
        }
        // The transfer reports 100 of 200 bytes, then blocks on release so the job stays running
        // while the notification is read; the lambda before it starts the service.
        DownloadRunner.shared.start(TransferRequest("j", "https://example.com/j", 200), "Mon film", job,
            { DownloadService.ensureStarted(page.host.get()) },
            { r, _, onProgress, _ -> onProgress(Progress(100, 200)); release.await(); TransferResult(200, 200) })
        // Runs main-thread work until the service exists and the runner's snapshot holds the
        // reported 100 bytes.
        while (page.services.isEmpty() || DownloadRunner.shared.snapshot().firstOrNull()?.bytesDone != 100L) page.runDue()
        page.pass(1_000)
        val service = shadowOf(page.services.single().get())
        val notification = service.lastForegroundNotification
        assertEquals("Mon film", notification.extras.getString(Notification.EXTRA_TITLE))
        // 100 of 200 bytes is 50 %, both in the text and in the progress value.
        assertEquals("Téléchargement en cours · 50 %", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(50, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        release.countDown()
        while (DownloadRunner.shared.isActive()) Thread.sleep(5)
        // With no job active the service stops itself after GRACE_MS of idleness: GRACE_MS − 1 000
        // ms after the last job ends is too early, and two seconds more is enough.
        page.pass(DownloadService.GRACE_MS - 1_000)
        assertEquals(false, service.isStoppedBySelf)
        page.pass(2_000)
        assertEquals(true, service.isStoppedBySelf)

        // Destroyed while two jobs run: the job that stops first reports the other one still running.
        val last = CountDownLatch(1)
        // Job a ends only when cancelled, and b waits on last; the lambda b gets in place of
        // ensureStarted returns true without starting anything, so only a adds a service.
        DownloadRunner.shared.start(TransferRequest("a", "https://example.com/a"), "A", job,
            { DownloadService.ensureStarted(page.host.get()) },
            { _, cancelled, _, _ -> while (!cancelled()) Thread.sleep(5); TransferResult(0) })
        DownloadRunner.shared.start(TransferRequest("b", "https://example.com/b"), "B", job,
            { true }, { _, _, _, _ -> last.await(); TransferResult(0) })
        while (page.services.size < 2 || ShadowPowerManager.getLatestWakeLock()?.isHeld != true) page.runDue()
        // services still holds the first, stopped service, so last() is a's; nothing else in this
        // test cancels a, so destroying this service must.
        page.services.last().destroy()
        while (DownloadRunner.shared.activeCount() > 1) Thread.sleep(5)
        page.pass(1_000)
        last.countDown()
        // Once b, the last job, ends, the wake lock is released.
        assertEquals(false, ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
