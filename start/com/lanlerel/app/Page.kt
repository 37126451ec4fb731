package com.lanlerel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Plays the web page's part against a started [BridgeActivity] under Robolectric: posts each
 * message to the bridge's `androidBridge` JavaScript interface, runs the main looper one task at a
 * time, and keeps every `window.Capacitor.fromNative(…)` script the bridge sends back. Activities
 * that the app starts are launched, and those that finish are destroyed, as Android would.
 */
class Page(val host: ActivityController<out BridgeActivity>) {
    private val webView = host.get().bridge.webView
    private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private val looper = shadowOf(Looper.getMainLooper())
    private var last: String? = null
    private var nextId = 0
    private val launched = mutableListOf<ActivityController<out Activity>>()

    /** Every script sent back to the page, in order. */
    val scripts = mutableListOf<String>()

    /** Answers and events sent back to the page, as the JSON objects passed to fromNative. */
    val messages: List<JSONObject>
        get() = scripts.filter { it.startsWith(PREFIX) }.map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }

    /** Activities started by the app, newest last. */
    val activities: List<Activity> get() = launched.map { it.get() }

    /** Posts a message exactly as the page does; returns its callbackId. */
    fun post(message: JSONObject): String {
        if (!message.has("callbackId")) message.put("callbackId", "${++nextId}")
        handler.postMessage(message.toString())
        return message.getString("callbackId")
    }

    fun post(pluginId: String, methodName: String, options: String = "{}"): String = post(
        JSONObject().put("type", "message").put("pluginId", pluginId).put("methodName", methodName)
            .put("options", JSONObject(options)),
    )

    /** Posts a call and runs the app until its answer comes back (at most [timeoutMs] of real time). */
    fun call(pluginId: String, methodName: String, options: String = "{}", timeoutMs: Long = 10_000): JSONObject =
        await(post(pluginId, methodName, options), timeoutMs)

    fun await(callbackId: String, timeoutMs: Long = 10_000): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            runDue()
            messages.lastOrNull { it.optString("callbackId") == callbackId }?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("no answer to $callbackId")
            Thread.sleep(5)
        }
    }

    /** Runs the tasks due now, one at a time. */
    fun runDue() {
        while (true) {
            val next = looper.nextScheduledTaskTime
            if (next == Duration.ZERO || next.toMillis() > SystemClock.uptimeMillis()) break
            looper.runOneTask()
            observe()
        }
        observe()
    }

    /** Lets [ms] of the app's clock pass, running each task when it falls due. */
    fun pass(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (true) {
            runDue()
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()))
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        runDue()
    }

    private fun observe() {
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script != null && script !== last) {
            last = script
            scripts += script
        }
        val app = shadowOf(host.get().application)
        var intent: Intent? = shadowOf(host.get()).nextStartedActivity ?: app.nextStartedActivity
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            launched += Robolectric.buildActivity(type, intent).setup()
            intent = shadowOf(host.get()).nextStartedActivity ?: app.nextStartedActivity
        }
        for (c in launched) if (c.get().isFinishing && !c.get().isDestroyed) c.pause().stop().destroy()
    }

    /** Closes the app's activities, the host last. */
    fun close() {
        for (c in launched) if (!c.get().isDestroyed) c.pause().stop().destroy()
        host.pause().stop().destroy()
        runDue()
    }

    companion object {
        const val PREFIX = "window.Capacitor.fromNative("
    }
}
