/*
 * Pairs a colour int built with android.graphics.Color with a line width.
 */
package com.lanmevel.app.ui.components

data class TrailMapLineStyle(
    val color: Int,
    val width: Float,
)
