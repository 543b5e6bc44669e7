/*
 * Outcomes that a contact save can report to its caller.
 */
package com.lanmevel.app.data.trusted

enum class ContactSaveResult {
    Saved,
    Duplicate,
    LimitReached,
    Invalid,
}
