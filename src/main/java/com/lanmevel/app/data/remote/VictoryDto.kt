/*
 * Holds one victory's progress: a current value against a target, plus an earned flag and a ratio.
 */
package com.lanmevel.app.data.remote

data class VictoryDto(
    val key: String,
    val label: String,
    val category: String? = null,
    val current: Double = 0.0,
    val target: Double = 1.0,
    val earned: Boolean = false,
    val ratio: Double = 0.0
)
