/*
 * Names the three layouts a shared activity image can use.
 */
package com.lanmevel.app.ui.components

enum class ActivityShareStyle {
    MAP, STATS, VICTORY
}
