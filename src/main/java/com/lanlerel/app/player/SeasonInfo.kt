package com.lanlerel.app.player

/** Saison : numéro et libellé. */
data class SeasonInfo(val number: Int, val name: String)
