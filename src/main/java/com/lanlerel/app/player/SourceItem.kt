package com.lanlerel.app.player

/** Une entrée de la liste des sources. */
data class SourceItem(
    val id: String,
    val label: String,
    val detail: String,
    val current: Boolean,
    val group: String = ""
)
