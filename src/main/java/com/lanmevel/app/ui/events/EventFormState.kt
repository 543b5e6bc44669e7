package com.lanmevel.app.ui.events

import com.lanmevel.app.data.events.EventSaveRequest
import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventRegistrationType
import com.lanmevel.app.domain.model.EventType

/**
 * Every field has a default, so EventFormState() is a blank creation form: Community, Mtb,
 * "intermediate" difficulty, free, no registration.
 */
data class EventFormState(
    val title: String = "",
    val description: String = "",
    val eventType: EventType = EventType.Community,
    val activity: EventActivity = EventActivity.Mtb,
    val startDateTime: String = "",
    val meetingPointName: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val city: String = "",
    val department: String = "",
    val distanceKm: String = "",
    val elevationGainMeters: String = "",
    val difficulty: String = "intermediate",
    val priceType: EventPriceType = EventPriceType.Free,
    val price: String = "",
    val registrationType: EventRegistrationType = EventRegistrationType.None,
    val registrationUrl: String = "",
    val routeId: String = "",
) {
    /**
     * Checks run in order and return the first failing message, so only one error shows at a time;
     * null means the form can be sent.
     */
    fun validationError(): String? {
        if (title.isBlank()) return "Titre obligatoire."
        if (startDateTime.isBlank()) return "Date obligatoire."
        // The comma is swapped so "45,2" parses as 45.2; blank or non-numeric text gives null and
        // this error.
        val lat = latitude.replace(',', '.').toDoubleOrNull() ?: return "Latitude invalide."
        val lng = longitude.replace(',', '.').toDoubleOrNull() ?: return "Longitude invalide."
        // For example, latitude 91 or longitude -181 fails here even though both parsed.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return "Coordonnees invalides."
        // A price is only required for paid events; for free ones the price text is not checked.
        if (priceType == EventPriceType.Paid && price.replace(',', '.').toDoubleOrNull() == null) return "Prix obligatoire."
        if (registrationType == EventRegistrationType.External && !registrationUrl.startsWith("https://") && !registrationUrl.startsWith("http://")) {
            return "URL externe HTTP/HTTPS obligatoire."
        }
        return null
    }

    /**
     * Blank optional text becomes null. Elevation must be a whole number, so "350.5" is sent as
     * null without an error.
     */
    fun toRequest(): EventSaveRequest =
        EventSaveRequest(
            title = title.trim(),
            description = description.trim(),
            eventType = eventType,
            activity = activity,
            startDateTime = startDateTime.trim(),
            meetingPointName = meetingPointName.trim(),
            latitude = latitude.replace(',', '.').toDouble(),
            longitude = longitude.replace(',', '.').toDouble(),
            city = city.ifBlank { null },
            department = department.ifBlank { null },
            distanceKm = distanceKm.replace(',', '.').toDoubleOrNull(),
            elevationGainMeters = elevationGainMeters.toIntOrNull(),
            difficulty = difficulty.ifBlank { null },
            priceType = priceType,
            price = price.replace(',', '.').toDoubleOrNull(),
            registrationType = registrationType,
            registrationUrl = registrationUrl.ifBlank { null },
            routeId = routeId.ifBlank { null },
        )

    companion object {
        // The start time has "T" replaced by a space and is cut to 19 characters, dropping any
        // seconds fraction or offset. A missing or blank difficulty falls back to "intermediate",
        // and numbers become text such as "4.0", which parses back the same.
        fun from(event: Event): EventFormState =
            EventFormState(
                title = event.title,
                description = event.description.orEmpty(),
                eventType = event.eventType,
                activity = event.activityType,
                startDateTime = event.startDateTime.orEmpty().replace("T", " ").take(19),
                meetingPointName = event.meetingPointName.orEmpty(),
                latitude = event.latitude?.toString().orEmpty(),
                longitude = event.longitude?.toString().orEmpty(),
                city = event.city.orEmpty(),
                department = event.department.orEmpty(),
                distanceKm = event.distanceKm?.toString().orEmpty(),
                elevationGainMeters = event.elevationGainMeters?.toString().orEmpty(),
                difficulty = event.difficulty.orEmpty().ifBlank { "intermediate" },
                priceType = event.priceType,
                price = event.price?.toString().orEmpty(),
                registrationType = event.registrationType,
                registrationUrl = event.registrationUrl.orEmpty(),
                routeId = event.routeId.orEmpty(),
            )
    }
}
