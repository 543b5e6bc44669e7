/*
 * Pairs a display label with a value of any type T.
 */
package com.lanmevel.app.ui.screens

internal data class LoopOption<T>(
    val label: String,
    val value: T,
)
