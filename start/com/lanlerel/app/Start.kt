package com.lanlerel.app

import com.getcapacitor.PluginHandle
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.Media
import java.io.File

/**
 * The start: launches MainActivity under Robolectric (with the libVLC stand-in) and plays the web
 * page's part. Each line of the file named by -Dcalls is one JSON message posted to the bridge as
 * the page posts it; `{"wait": ms}` lets that much of the app's clock pass, and `{"declare": {...}}`
 * declares a media for the libVLC stand-in. Every message the bridge sends back is printed. With
 * no file it prints the registered plugin names. Run: mvn -q test -Dtest=Start [-Dcalls=file]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val page = Page.launch()
        val file = System.getProperty("calls").orEmpty()
        if (file.isEmpty()) {
            val plugins = ReflectionHelpers.getField<Map<String, PluginHandle>>(page.host.get().bridge, "plugins")
            println("plugins: " + plugins.keys.sorted().joinToString(", "))
        }
        var printed = 0
        for (line in if (file.isEmpty()) emptyList() else File(file).readLines()) {
            if (line.isBlank()) continue
            val o = JSONObject(line)
            when {
                o.has("wait") -> page.pass(o.getLong("wait"))
                o.has("declare") -> Media.declare(o.getJSONObject("declare").toString())
                o.optString("methodName") == "addListener" -> page.post(o)
                else -> try { page.await(page.post(o)) } catch (e: AssertionError) { println("(${e.message})") }
            }
            while (printed < page.scripts.size) println(page.scripts[printed++])
        }
        page.close()
        while (printed < page.scripts.size) println(page.scripts[printed++])
    }
}
