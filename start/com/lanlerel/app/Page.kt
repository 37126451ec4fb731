package com.lanlerel.app

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Plays the web page's part against a started [BridgeActivity] under Robolectric: posts each
 * message to the bridge's `androidBridge` JavaScript interface, runs the main looper, and reads
 * every `window.Capacitor.fromNative(…)` script the bridge sends back from [PageWebView]. The app's
 * activities and services are started when it asks, and destroyed when they finish, as Android would.
 */
class Page(val host: ActivityController<out BridgeActivity>) {
    private val webView = host.get().bridge.webView
    private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private val looper = shadowOf(Looper.getMainLooper())
    private var nextId = 0
    private val launched = mutableListOf<ActivityController<out Activity>>()
    private val destroyed = mutableSetOf<ServiceController<out Service>>()
    private var startId = 0

    /** Every activity intent the app started, its own and those Android hands to other apps. */
    val intents = mutableListOf<Intent>()

    /** Services the app started, started as Android does. */
    val services = mutableListOf<ServiceController<out Service>>()

    /** Every script sent back to the page, in order. */
    val scripts: List<String> get() = Shadow.extract<PageWebView>(webView).scripts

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

    /** Runs the tasks due now. */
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
        val app = shadowOf(host.get().application)
        while (true) {
            val intent = app.nextStartedActivity ?: break
            intents += intent
            @Suppress("UNCHECKED_CAST")
            val type = intent.component?.let { Class.forName(it.className) as Class<Activity> } ?: continue
            launched += Robolectric.buildActivity(type, intent).setup()
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val running = services.firstOrNull { it.get().javaClass == type && it !in destroyed }
            if (running != null) running.startCommand(0, ++startId)
            else services += Robolectric.buildService(type, intent).create().startCommand(0, ++startId)
        }
        for (c in services) if (shadowOf(c.get()).isStoppedBySelf && destroyed.add(c)) c.destroy()
        for (c in launched) if (c.get().isFinishing && !c.get().isDestroyed) c.pause().stop().destroy()
    }

    /** Closes the app's activities, the host last. */
    fun close() {
        for (c in launched) if (!c.get().isDestroyed) c.pause().stop().destroy()
        for (c in services) if (destroyed.add(c)) c.destroy()
        if (!host.get().isDestroyed) host.pause().stop().destroy()
        runDue()
    }

    companion object {
        const val PREFIX = "window.Capacitor.fromNative("

        /** Starts MainActivity as Android does and returns the page attached to its bridge. */
        fun launch() = Page(Robolectric.buildActivity(MainActivity::class.java).setup())
    }
}
