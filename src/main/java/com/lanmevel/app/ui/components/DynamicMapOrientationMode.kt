/*
 * Two map orientations: north kept up, or the direction kept up.
 */
package com.lanmevel.app.ui.components

enum class DynamicMapOrientationMode { NORTH_UP, DIRECTION_UP }
