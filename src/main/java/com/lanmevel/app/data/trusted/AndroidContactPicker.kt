/*
 * Builds a pick intent over phone-number rows and reads the chosen row back as a trimmed name and
 * number.
 */
package com.lanmevel.app.data.trusted

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract

fun phoneContactPickerIntent(): Intent =
    Intent(
        Intent.ACTION_PICK,
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    )

fun readPickedPhoneContact(
    context: Context,
    uri: Uri,
): PickedPhoneContact? =
    context.contentResolver.query(
        uri,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        ),
        null,
        null,
        null,
    )?.use { cursor ->
        if (!cursor.moveToFirst()) {
            return null
        }
        // Columns are read by index in projection order, 0 for name and 1 for number. A null
        // query, an empty cursor, or a blank value in either column yields null.
        val name = cursor.getString(0).orEmpty().trim()
        val phone = cursor.getString(1).orEmpty().trim()
        if (name.isBlank() || phone.isBlank()) null else PickedPhoneContact(name = name, phone = phone)
    }
