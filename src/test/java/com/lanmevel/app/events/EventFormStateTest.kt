/*
 * Unit tests of EventFormState. validationError returns the message of the first rule that fails,
 * or null when all rules pass, and toRequest turns the text fields into typed request values.
 */
package com.lanmevel.app.events

import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventRegistrationType
import com.lanmevel.app.ui.events.EventFormState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EventFormStateTest {
    /**
     * The baseline uses a decimal comma in latitude and a dot in longitude, so both separators
     * count as valid.
     */
    private val valid = EventFormState(title = "Sortie", startDateTime = "2099-05-01 10:00", latitude = "47,75", longitude = "1.65")

    @Test
    fun firstFailingRuleGivesTheMessage() {
        assertNull(valid.validationError())
        // Both the title and the date are invalid here, yet the title message is returned, which
        // shows the title is checked first.
        assertEquals("Titre obligatoire.", valid.copy(title = " ", startDateTime = "").validationError())
        assertEquals("Date obligatoire.", valid.copy(startDateTime = "").validationError())
        assertEquals("Latitude invalide.", valid.copy(latitude = "nord").validationError())
        assertEquals("Longitude invalide.", valid.copy(longitude = "").validationError())
        // "91" parses as a number but is out of range, so it gives the combined coordinates
        // message rather than the latitude one.
        assertEquals("Coordonnees invalides.", valid.copy(latitude = "91").validationError())
        assertEquals("Prix obligatoire.", valid.copy(priceType = EventPriceType.Paid).validationError())
        // A paid event passes once a price is given, with a comma allowed as the decimal
        // separator.
        assertNull(valid.copy(priceType = EventPriceType.Paid, price = "12,5").validationError())
        val external = valid.copy(registrationType = EventRegistrationType.External)
        // External registration needs an http or https URL, so an ftp scheme is rejected.
        assertEquals("URL externe HTTP/HTTPS obligatoire.", external.copy(registrationUrl = "ftp://x").validationError())
        assertNull(external.copy(registrationUrl = "https://inscriptions.example").validationError())
    }

    @Test
    fun requestTakesDecimalCommasAndBlanksAsNull() {
        // "12,5" becomes 12.5 and a blank city becomes null.
        val request = valid.copy(price = "12,5", city = " ", routeId = "250").toRequest()
        assertEquals(47.75, request.latitude, 0.0)
        assertEquals(12.5, request.price)
        assertNull(request.city)
        assertEquals("250", request.routeId)
    }
}
