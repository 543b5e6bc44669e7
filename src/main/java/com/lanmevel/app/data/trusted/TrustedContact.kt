/*
 * Keeps the phone as entered alongside a separate normalized form.
 */
package com.lanmevel.app.data.trusted

data class TrustedContact(
    val id: String,
    val name: String,
    val phone: String,
    val normalizedPhone: String,
)
