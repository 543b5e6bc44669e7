/*
 * Holds the event pieces shared by the list and detail screens: a list card, the create and edit
 * form, a generic chip row, and the label and format helpers used for enums, difficulty, distance
 * and dates. EventForm keeps no state: each field edit builds a copy of EventFormState and passes
 * it to onChange, so the caller owns the form and decides what submitting does. All form values
 * stay strings here.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventRegistrationType
import com.lanmevel.app.domain.model.EventStatus
import com.lanmevel.app.domain.model.EventType
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminSectionTitle
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.CheminTypography
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.events.EventFormState
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import java.util.Locale

/**
 * The whole card is clickable; the route button fires onRouteClick with the route id instead.
 */
@Composable
internal fun EventCard(event: Event, onClick: () -> Unit, onRouteClick: (String) -> Unit) {
    CheminSurfaceCard(modifier = Modifier.clickable(onClick = onClick)) {
        Text(event.title, color = MaterialTheme.colorScheme.onSurface, fontSize = CheminTypography.cardTitle, fontWeight = FontWeight.Bold)
        // Falls back to the city when there is no meeting point, and drops either part when it is
        // null.
        Text(
            listOfNotNull(formatEventDate(event.startDateTime), event.meetingPointName ?: event.city).joinToString(" · "),
            color = CheminMuted,
            fontSize = CheminTypography.body,
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CheminStatusChip(event.activityType.label())
            CheminStatusChip(event.priceType.label(), tone = CheminChipTone.Success)
            // Every non-published status uses the warning tone here, cancelled included, unlike
            // the detail screen.
            if (event.status != EventStatus.Published) CheminStatusChip(event.status.label(), tone = CheminChipTone.Warning)
            event.distanceFromUserKm?.let { CheminStatusChip("A ${formatEventKm(it)}", tone = CheminChipTone.Info) }
        }
        event.routeId?.let { routeId -> SecondaryCheminButton(text = "VOIR LE PARCOURS", onClick = { onRouteClick(routeId) }) }
    }
}

/**
 * Nothing on screen changes until the caller stores the copy passed to onChange and recomposes
 * with it.
 */
@Composable
internal fun EventForm(
    form: EventFormState,
    onChange: (EventFormState) -> Unit,
    submitLabel: String,
    loading: Boolean,
    message: String?,
    onSubmit: () -> Unit,
    userLatitude: Double? = null,
    userLongitude: Double? = null,
) {
    CheminSurfaceCard {
        CheminSectionTitle("Evenement", "Il sera publie apres validation.")
        EventField("Titre", form.title) { onChange(form.copy(title = it)) }
        EventField("Description", form.description, singleLine = false) { onChange(form.copy(description = it)) }
        EventChoiceRow(EventType.entries, form.eventType, { it.label() }) { onChange(form.copy(eventType = it)) }
        EventChoiceRow(EventActivity.entries, form.activity, { it.label() }) { onChange(form.copy(activity = it)) }
        EventField("Date et heure (AAAA-MM-JJ HH:MM)", form.startDateTime) { onChange(form.copy(startDateTime = it)) }
        EventField("Point de rendez-vous", form.meetingPointName) { onChange(form.copy(meetingPointName = it)) }
        EventField("Latitude", form.latitude, KeyboardType.Decimal) { onChange(form.copy(latitude = it)) }
        EventField("Longitude", form.longitude, KeyboardType.Decimal) { onChange(form.copy(longitude = it)) }
        // Both coordinates are needed for the button to show; they are written with
        // Double.toString, so with a dot as decimal separator.
        if (userLatitude != null && userLongitude != null) {
            SecondaryCheminButton(
                text = "UTILISER MA POSITION",
                onClick = { onChange(form.copy(latitude = userLatitude.toString(), longitude = userLongitude.toString())) },
            )
        }
        EventField("Ville", form.city) { onChange(form.copy(city = it)) }
        EventField("Departement", form.department) { onChange(form.copy(department = it)) }
        EventField("Distance (km)", form.distanceKm, KeyboardType.Decimal) { onChange(form.copy(distanceKm = it)) }
        EventField("Denivele positif (m)", form.elevationGainMeters, KeyboardType.Number) { onChange(form.copy(elevationGainMeters = it)) }
        // Choices follow the insertion order of DIFFICULTIES and store the key, not the label.
        EventChoiceRow(DIFFICULTIES.keys.toList(), form.difficulty, { DIFFICULTIES[it].orEmpty() }) { onChange(form.copy(difficulty = it)) }
        EventChoiceRow(EventPriceType.entries, form.priceType, { it.label() }) { onChange(form.copy(priceType = it)) }
        // Hiding the price field does not clear form.price, so a value typed before switching back
        // to free stays in the state.
        if (form.priceType == EventPriceType.Paid) {
            EventField("Prix (EUR)", form.price, KeyboardType.Decimal) { onChange(form.copy(price = it)) }
        }
        EventChoiceRow(EventRegistrationType.entries, form.registrationType, { it.label() }) { onChange(form.copy(registrationType = it)) }
        // Likewise registrationUrl keeps its value when registration is switched away from
        // external.
        if (form.registrationType == EventRegistrationType.External) {
            EventField("Lien d'inscription", form.registrationUrl, KeyboardType.Uri) { onChange(form.copy(registrationUrl = it)) }
        }
        // The numeric keyboard is only a hint; the id is kept as typed text.
        EventField("Parcours lie (identifiant)", form.routeId, KeyboardType.Number) { onChange(form.copy(routeId = it)) }
        message?.let { Text(it, color = CheminGreen, fontSize = CheminTypography.body, fontWeight = FontWeight.SemiBold) }
        // Disabled while loading so a second submit cannot start.
        PrimaryCheminButton(text = if (loading) "ENVOI..." else submitLabel, onClick = onSubmit, enabled = !loading)
    }
}

/**
 * keyboardType only chooses the on-screen keyboard and does not reject characters, so numeric
 * fields can still hold any text.
 */
@Composable
private fun EventField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/**
 * Highlights the option equal to selected; if none matches, no chip is selected. The row scrolls
 * sideways when the chips overflow.
 */
@Composable
internal fun <T> EventChoiceRow(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option -> EventChip(label(option), option == selected) { onSelect(option) } }
    }
}

/**
 * Selected chips get the green container with dark text; unselected labels are muted.
 */
@Composable
internal fun EventChip(text: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = CheminMuted,
            selectedContainerColor = CheminGreen,
            selectedLabelColor = CheminDark,
        ),
    )
}

/**
 * Keys are the stored difficulty values and values their French labels; the linked map keeps the
 * chip order as written.
 */
internal val DIFFICULTIES = linkedMapOf("easy" to "Facile", "intermediate" to "Intermediaire", "hard" to "Difficile")

/**
 * One decimal with a French comma, e.g. 12.34 gives "12,3 km".
 */
internal fun formatEventKm(km: Double): String = String.format(Locale.FRANCE, "%.1f km", km)

/**
 * Replaces the T of an ISO date-time with a space and keeps 16 characters, 10 for the date, one
 * space and five for hours and minutes; null or blank input gives null.
 */
internal fun formatEventDate(value: String?): String? = value?.replace('T', ' ')?.take(16)?.ifBlank { null }

/**
 * An exhaustive when over the enum, so a new activity fails compilation until it gets a label.
 */
internal fun EventActivity.label(): String = when (this) {
    EventActivity.Mtb -> "VTT"
    EventActivity.Hiking -> "Randonnee"
    EventActivity.Cycling -> "Velo"
    EventActivity.Walking -> "Marche"
    EventActivity.Running -> "Course"
    EventActivity.Trail -> "Trail"
    EventActivity.Mixed -> "Mixte"
}

/**
 * Any type other than Official is labelled as community.
 */
internal fun EventType.label(): String = if (this == EventType.Official) "Officiel" else "Communaute"

/**
 * Any price type other than Free reads "Payant".
 */
internal fun EventPriceType.label(): String = if (this == EventPriceType.Free) "Gratuit" else "Payant"

/**
 * Exhaustive like the activity labels, so a new registration type needs a label here.
 */
internal fun EventRegistrationType.label(): String = when (this) {
    EventRegistrationType.None -> "Sans inscription"
    EventRegistrationType.External -> "Inscription en ligne"
    EventRegistrationType.OnSite -> "Inscription sur place"
}

/**
 * Exhaustive; these labels appear on chips in both the event card and the detail screen.
 */
internal fun EventStatus.label(): String = when (this) {
    EventStatus.Draft -> "Brouillon"
    EventStatus.PendingReview -> "En attente de validation"
    EventStatus.Published -> "Publie"
    EventStatus.Cancelled -> "Annule"
    EventStatus.Completed -> "Termine"
}
