/*
 * Holds an optional TrustedContact plus name and phone text, empty by default.
 */
package com.lanmevel.app.ui.screens

import com.lanmevel.app.data.trusted.TrustedContact

internal data class ManualContactDialogState(
    val contact: TrustedContact? = null,
    val name: String = "",
    val phone: String = "",
)
