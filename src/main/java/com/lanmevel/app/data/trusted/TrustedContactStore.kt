/*
 * Stores up to three trusted contacts in private shared preferences, one group of keys per
 * numbered slot. Each of `add`, `update` and `remove` loads the current list, works on it in
 * memory and passes the result to `saveAll`, which rewrites every slot. `add` and `update` first
 * check the name and the phone, then reject a phone whose normalized form matches another
 * contact's. Phones are compared only in normalized form, while the trimmed display form is kept
 * for showing.
 */
package com.lanmevel.app.data.trusted

import android.content.Context
import java.util.UUID

private const val MAX_TRUSTED_CONTACTS = 3
private const val PREFS_NAME = "trusted-contacts"

object TrustedContactStore {
    const val maxContacts = 3

    fun load(context: Context): List<TrustedContact> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Reads the fixed slots 0 to 2 and drops any slot that lacks an id, name or phone, so the
        // result may be shorter than three.
        return (0 until MAX_TRUSTED_CONTACTS).mapNotNull { index ->
            val id = prefs.getString("id_$index", null)
            val name = prefs.getString("name_$index", "").orEmpty().trim()
            val phone = prefs.getString("phone_$index", "").orEmpty().trim()
            // When the stored normalized value is absent, it is derived from the stored display
            // phone.
            val normalizedPhone = prefs.getString("normalizedPhone_$index", null)
                ?: normalizePhone(phone)
            if (id.isNullOrBlank() || name.isBlank() || phone.isBlank()) {
                null
            } else {
                TrustedContact(
                    id = id,
                    name = name,
                    phone = phone,
                    normalizedPhone = normalizedPhone,
                )
            }
        }
    }

    fun add(context: Context, name: String, phone: String): ContactSaveResult {
        val current = load(context)
        // The limit is checked before the input, so a full list yields `LimitReached` even for
        // blank input.
        if (current.size >= MAX_TRUSTED_CONTACTS) return ContactSaveResult.LimitReached

        val cleanName = name.trim()
        val cleanPhone = cleanDisplayPhone(phone)
        val normalizedPhone = normalizePhone(cleanPhone)
        if (cleanName.isBlank() || normalizedPhone.isBlank()) return ContactSaveResult.Invalid
        // Matching is on normalized form: "+1 555-0100" and "+15550100" both become "+15550100"
        // and count as the same number.
        if (current.any { it.normalizedPhone == normalizedPhone }) return ContactSaveResult.Duplicate

        saveAll(
            context = context,
            contacts = current + TrustedContact(
                id = UUID.randomUUID().toString(),
                name = cleanName,
                phone = cleanPhone,
                normalizedPhone = normalizedPhone,
            ),
        )
        return ContactSaveResult.Saved
    }

    fun update(
        context: Context,
        contact: TrustedContact,
        name: String,
        phone: String,
    ): ContactSaveResult {
        val current = load(context)
        val cleanName = name.trim()
        val cleanPhone = cleanDisplayPhone(phone)
        val normalizedPhone = normalizePhone(cleanPhone)
        if (cleanName.isBlank() || normalizedPhone.isBlank()) return ContactSaveResult.Invalid
        if (
            current.any {
                // The edited contact is skipped, so saving it with its own unchanged number is not
                // a duplicate.
                it.id != contact.id &&
                    it.normalizedPhone == normalizedPhone
            }
        ) {
            return ContactSaveResult.Duplicate
        }

        val nextContacts = current.map {
            if (it.id == contact.id) {
                it.copy(
                    name = cleanName,
                    phone = cleanPhone,
                    normalizedPhone = normalizedPhone,
                )
            } else {
                it
            }
        }
        saveAll(context, nextContacts)
        return ContactSaveResult.Saved
    }

    fun remove(context: Context, contact: TrustedContact) {
        saveAll(context, load(context).filterNot { it.id == contact.id })
    }

    /**
     * Keeps only digits, plus a leading "+" if the trimmed text starts with one: " +44 (20) 7946 "
     * gives "+44207946", and "12+3" gives "123".
     */
    fun normalizePhone(phone: String): String {
        val trimmed = phone.trim()
        val hasPlus = trimmed.startsWith("+")
        val digits = trimmed.filter { it.isDigit() }
        return if (hasPlus) "+$digits" else digits
    }

    /**
     * Runs of whitespace collapse to one space, so "555   0100" is stored as "555 0100".
     */
    private fun cleanDisplayPhone(phone: String): String =
        phone.trim().replace(Regex("\\s+"), " ")

    private fun saveAll(context: Context, contacts: List<TrustedContact>) {
        val editor = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()

        contacts.take(MAX_TRUSTED_CONTACTS).forEachIndexed { index, contact ->
            editor.putString("id_$index", contact.id)
            editor.putString("name_$index", contact.name)
            editor.putString("phone_$index", contact.phone)
            editor.putString("normalizedPhone_$index", contact.normalizedPhone)
        }

        // `apply` writes to disk in the background; the in-memory preferences change at once, so a
        // following `load` sees the new list.
        editor.apply()
    }
}
