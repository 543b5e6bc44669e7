/*
 * Lists the share image sizes in pixels, each with an aspect-ratio label.
 */
package com.lanmevel.app.ui.components

enum class ActivityShareFormat(val label: String, val width: Int, val height: Int) {
    STORY("9:16", 1080, 1920),
    SQUARE("1:1", 1080, 1080),
    LANDSCAPE("16:9", 1600, 900),
}
