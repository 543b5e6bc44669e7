/*
 * Three states of the dynamic map camera: follow, free and recentering.
 */
package com.lanmevel.app.ui.components

internal enum class DynamicCameraMode { FOLLOW, FREE, RECENTERING }
