/*
 * Exposes the offline download operations to JavaScript through Capacitor. Each method checks its
 * arguments first and rejects with DownloadCode.CONTENT on bad input before any work starts. start
 * keeps its call open and gives the job to the shared DownloadRunner, which reports back through
 * JobCallbacks. The file methods run through disk(), which turns storage exceptions into error
 * codes. The runner is cancelled when the plugin loads and when it is destroyed, so no jobs run
 * outside a live bridge.
 */
package com.lanlerel.app.downloads

import android.Manifest
import android.os.Build
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

// Capacitor bridge for offline downloads: validates call arguments and hands the
// work to DownloadRunner, DownloadFiles and TransferEngine.
@CapacitorPlugin(
    name = "LaststreamDownloads",
    permissions = [
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class DownloadsPlugin : Plugin() {
    /**
     * This is the same shared runner that DownloadService listens to, so jobs started here drive
     * the service's notification and locks.
     */
    private val runner: DownloadRunner = DownloadRunner.shared

    private val files: DownloadFiles by lazy {
        DownloadFiles(File(context.filesDir, "downloads"))
    }

    /**
     * The engine is built on the same DownloadFiles instance that size, write and localPath use,
     * so transfers and direct file calls work under one downloads folder.
     */
    private val engine: TransferEngine by lazy {
        TransferEngine(files)
    }

    override fun load() {
        runner.cancelAll()
    }

    override fun handleOnDestroy() {
        runner.cancelAll()
    }

    /**
     * Rejects a null, empty or over-512-character id itself and returns null, so callers only need
     * to return; a 513-character id is rejected.
     */
    private fun idOf(call: PluginCall): String? {
        val id = call.getString("id")
        if (id.isNullOrEmpty() || id.length > 512) {
            call.reject(DownloadCode.CONTENT, DownloadCode.CONTENT)
            return null
        }
        return id
    }

    // Nonnegative number argument read from the raw data; a wrong-typed or
    // negative value yields null instead of silently becoming 0.
    private fun num(call: PluginCall, name: String): Long? {
        val v = call.data.opt(name)
        // A fractional value is truncated by toLong, so 3.9 gives 3, while the string "5" or the
        // number -1 gives null.
        if (v is Number && v.toDouble() >= 0.0) {
            return v.toLong()
        }
        return null
    }

    /**
     * Optional fields are left out when they are null, not sent as null.
     */
    private fun progressObject(p: Progress): JSObject {
        val o = JSObject().put("bytesDone", p.bytesDone)
        p.bytesTotal?.let { o.put("bytesTotal", it) }
        p.etag?.let { o.put("etag", it) }
        p.lastModified?.let { o.put("lastModified", it) }
        return o
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val id = idOf(call) ?: return
        val url = call.getString("url")
        if (url.isNullOrEmpty()) {
            call.reject(DownloadCode.CONTENT, DownloadCode.CONTENT)
            return
        }
        // A missing or invalid bytesTotal or maxBytes becomes null here, not 0.
        val request = TransferRequest(
            id,
            url,
            num(call, "bytesTotal"),
            call.getString("etag"),
            num(call, "maxBytes"),
        )
        val cleanTitle = DownloadLogic.cleanTitle(call.getString("title"))
        // The call stays alive until the job reports done or error.
        bridge.saveCall(call)
        // Both terminal callbacks release the saved call, so each job settles its call exactly
        // once, with either a resolve or a reject.
        val callbacks = object : JobCallbacks {
            override fun onProgress(p: Progress) {
                notifyListeners("progress", progressObject(p).put("id", id), false)
            }

            override fun onDone(r: TransferResult) {
                call.resolve(progressObject(Progress(r.bytesDone, r.bytesTotal, r.etag, r.lastModified)))
                bridge.releaseCall(call)
            }

            override fun onError(code: String) {
                call.reject(code, code)
                bridge.releaseCall(call)
            }
        }
        // The runner gets a starter lambda that returns ensureStarted's result and a transfer
        // lambda that passes the runner's cancel check, progress sink and abort through to
        // engine.run.
        runner.start(
            request,
            cleanTitle,
            callbacks,
            { DownloadService.ensureStarted(context) },
            { r, cancelled, onProgress, abort ->
                engine.run(r, cancelled, onProgress, abort)
            },
        )
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        val id = idOf(call) ?: return
        // Resolves at once without waiting for the job to stop; remove is the call that waits.
        runner.cancel(id)
        call.resolve()
    }

    @PluginMethod
    fun size(call: PluginCall) {
        val id = idOf(call) ?: return
        call.resolve(JSObject().put("size", files.size(id)))
    }

    @PluginMethod
    fun truncate(call: PluginCall) {
        val id = idOf(call) ?: return
        // A missing, negative or non-number length is rejected before any disk work.
        val len = num(call, "len")
        if (len == null) {
            call.reject(DownloadCode.CONTENT, DownloadCode.CONTENT)
            return
        }
        disk(call) {
            files.truncate(id, len)
            call.resolve()
        }
    }

    @PluginMethod
    fun write(call: PluginCall) {
        val id = idOf(call) ?: return
        val offset = num(call, "offset")
        val dataText = call.getString("data")
        if (offset == null || dataText == null) {
            call.reject(DownloadCode.CONTENT, DownloadCode.CONTENT)
            return
        }
        // Base64 that cannot be decoded throws IllegalArgumentException, which is reported as
        // CONTENT instead of a storage error.
        val decoded = try {
            Base64.decode(dataText, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            call.reject(DownloadCode.CONTENT, DownloadCode.CONTENT)
            return
        }
        disk(call) {
            files.write(id, offset, decoded)
            call.resolve()
        }
    }

    @PluginMethod
    fun finalize(call: PluginCall) {
        val id = idOf(call) ?: return
        disk(call) {
            files.finalize(id)
            call.resolve()
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val id = idOf(call) ?: return
        // Waits on its own thread for the job to stop before deleting its files.
        thread(name = "laststream-download-remove") {
            // Blocks for up to 40,000 ms, which is why it runs on its own thread; if the job does
            // not stop in time, the files are left untouched and the call is rejected.
            if (!runner.cancelAndAwait(id, 40_000L)) {
                call.reject(DownloadCode.STORE_FAILED, DownloadCode.STORE_FAILED)
                return@thread
            }
            disk(call) {
                files.remove(id)
                call.resolve()
            }
        }
    }

    @PluginMethod
    fun usage(call: PluginCall) {
        // Not wrapped in disk(), so a storage failure here is not mapped to a disk error code.
        val usage = files.usage()
        call.resolve(JSObject().put("used", usage.used).put("available", usage.available))
    }

    @PluginMethod
    fun localPath(call: PluginCall) {
        val id = idOf(call) ?: return
        val found = files.finalPath(id)
        if (found == null) {
            call.reject("not_found", "not_found")
            return
        }
        call.resolve(JSObject().put("path", found.absolutePath).put("uri", "file://${found.absolutePath}"))
    }

    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        // Below Android 13 the permission needs no runtime grant, so the call resolves as granted
        // without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            requestPermissionForAlias("notifications", call, "notificationsResult")
        } else {
            call.resolve(JSObject().put("granted", true))
        }
    }

    @PermissionCallback
    fun notificationsResult(call: PluginCall) {
        val granted = getPermissionState("notifications") == PermissionState.GRANTED
        call.resolve(JSObject().put("granted", granted))
    }

    // Runs a storage operation and rejects the call with the disk error code on failure.
    private inline fun disk(call: PluginCall, op: () -> Unit) {
        // op resolves the call itself, so a failure before that point leaves the call free to be
        // rejected here. IOException is caught before the general Exception so that disk errors
        // keep their specific code.
        try {
            op()
        } catch (e: IOException) {
            val code = DownloadLogic.diskErrorCode(e)
            call.reject(code, code)
        } catch (e: Exception) {
            call.reject(DownloadCode.STORE_FAILED, DownloadCode.STORE_FAILED)
        }
    }

}
