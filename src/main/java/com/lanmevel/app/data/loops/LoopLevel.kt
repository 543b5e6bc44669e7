/*
 * Three loop levels, each holding its display label, the French text given in the constructor.
 */
package com.lanmevel.app.data.loops

enum class LoopLevel(val label: String) {
    Easy("Tranquille"),
    Normal("Normal"),
    Sport("Sportif")
}
