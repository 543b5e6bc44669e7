/*
 * The picker builds this only with trimmed, non-blank name and phone.
 */
package com.lanmevel.app.data.trusted

data class PickedPhoneContact(
    val name: String,
    val phone: String,
)
