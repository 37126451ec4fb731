/*
 * Bundles a title, body text and integer percent as one immutable value.
 */
package com.lanlerel.app.downloads

data class NotificationContent(val title: String, val text: String, val percent: Int)
