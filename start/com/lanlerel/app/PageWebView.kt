/*
 * Shadows WebView so that each script passed to evaluateJavascript is also kept, in call order,
 * after the normal shadow handling; Page reads them to find the bridge's answers.
 */
package com.lanlerel.app

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, keeping every script evaluated, in order (named in robolectric.properties). */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }
}
