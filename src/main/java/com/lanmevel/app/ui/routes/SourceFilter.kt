package com.lanmevel.app.ui.routes

/**
 * Tested keeps only LanmeVel origins; Favorites ignores origin entirely.
 */
enum class SourceFilter(val label: String) {
    All("Tous"),
    Tested("Testes Chemin Libre"),
    OpenData("OpenData"),
    Favorites("Favoris"),
}
