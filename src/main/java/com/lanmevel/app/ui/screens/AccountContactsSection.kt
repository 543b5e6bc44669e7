/*
 * Shows and edits the user's trusted contacts, which are held by TrustedContactStore. Contacts are
 * added from the phone's contact picker or from a dialog that adds or edits by hand. Each change
 * is written through the store, and the list is then reloaded from it, so the card reflects what
 * is stored rather than a local copy. One helper turns every save outcome into a status line. The
 * add buttons are hidden once the stored count reaches the store's limit.
 */
package com.lanmevel.app.ui.screens

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevel.app.data.trusted.ContactSaveResult
import com.lanmevel.app.data.trusted.TrustedContactStore
import com.lanmevel.app.data.trusted.phoneContactPickerIntent
import com.lanmevel.app.data.trusted.readPickedPhoneContact
import com.lanmevel.app.ui.components.CheminSectionTitle
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.theme.CheminMuted

/**
 * State is remembered locally: the loaded list, the open dialog (null when none is open) and the
 * last status message, which stays shown until another message replaces it.
 */
@Composable
internal fun AccountContactsSection() {
    val context = LocalContext.current
    var contacts by remember { mutableStateOf(TrustedContactStore.load(context)) }
    var dialog by remember { mutableStateOf<ManualContactDialogState?>(null) }
    var status by remember { mutableStateOf<String?>(null) }

    // Reloads the list whatever the outcome, then maps the outcome to a message. It returns true
    // only for Saved, and the dialog uses that to decide whether to close. On Duplicate,
    // LimitReached or Invalid the dialog stays open with the typed values, so the user can correct
    // them.
    fun report(result: ContactSaveResult): Boolean {
        contacts = TrustedContactStore.load(context)
        status = when (result) {
            ContactSaveResult.Saved -> "Contact enregistre."
            ContactSaveResult.Duplicate -> "Ce numero est deja enregistre."
            ContactSaveResult.LimitReached -> "Maximum ${TrustedContactStore.maxContacts} contacts de confiance."
            ContactSaveResult.Invalid -> "Nom ou numero invalide."
        }
        return result == ContactSaveResult.Saved
    }

    // The picker result is ignored unless the activity returned RESULT_OK with a contact URI. A
    // cancel changes neither the list nor the status.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            // A null pick gets the no-number message, and the store is not called. Otherwise the
            // picked name and phone go through the same add and report path as a manual entry.
            val picked = readPickedPhoneContact(context, uri)
            if (picked == null) status = "Contact sans numero." else report(TrustedContactStore.add(context, picked.name, picked.phone))
        }
    }

    CheminSurfaceCard {
        CheminSectionTitle("Contacts de confiance", "Ils recoivent votre lien de suivi en direct pendant une sortie.")
        contacts.forEach { contact ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${contact.name} - ${contact.phone}", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                // Editing opens the dialog with the fields filled in and keeps the original
                // contact, so confirm calls update instead of add.
                TextButton(onClick = { dialog = ManualContactDialogState(contact = contact, name = contact.name, phone = contact.phone) }) {
                    Text("Modifier")
                }
                // Removal happens at once with no confirmation. It leaves the status as it is, so
                // an earlier save message can remain visible.
                TextButton(onClick = {
                    TrustedContactStore.remove(context, contact)
                    contacts = TrustedContactStore.load(context)
                }) { Text("Retirer") }
            }
        }
        status?.let { Text(it, color = CheminMuted, fontSize = 13.sp) }
        // Once the list holds maxContacts entries, both add buttons are gone. Editing and removing
        // stay available.
        if (contacts.size < TrustedContactStore.maxContacts) {
            // launch throws when no activity can handle the picker intent. runCatching turns that
            // into a status message instead of a crash.
            SecondaryCheminButton(text = "Choisir dans les contacts", onClick = {
                runCatching { picker.launch(phoneContactPickerIntent()) }.onFailure { status = "Aucune application de contacts." }
            })
            SecondaryCheminButton(text = "Ajouter a la main", onClick = { dialog = ManualContactDialogState() })
        }
    }

    // Each keystroke replaces dialog with a copy, so the dialog's fields always come from this one
    // state. Dismissing or cancelling drops the copy and discards the edits.
    dialog?.let { state ->
        AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text(if (state.contact == null) "Nouveau contact" else "Modifier le contact") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(state.name, { dialog = state.copy(name = it) }, label = { Text("Nom") }, singleLine = true)
                    OutlinedTextField(state.phone, { dialog = state.copy(phone = it) }, label = { Text("Telephone") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val contact = state.contact
                    val result = if (contact == null) TrustedContactStore.add(context, state.name, state.phone)
                    else TrustedContactStore.update(context, contact, state.name, state.phone)
                    if (report(result)) dialog = null
                }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Annuler") } },
        )
    }
}
