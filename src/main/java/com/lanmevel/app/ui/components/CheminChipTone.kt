/*
 * Names the six visual tones a chip can be given.
 */
package com.lanmevel.app.ui.components

enum class CheminChipTone {
    Neutral,
    Success,
    Warning,
    Danger,
    Info,
    Offline,
}
