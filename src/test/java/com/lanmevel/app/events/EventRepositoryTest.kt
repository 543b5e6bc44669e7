/*
 * Tests EventRepository against the StubServer's seed events. It covers listing with paging and
 * filters, the nearby search with distances, map points inside a box, the flow in which a new
 * event waits for review and only its organizer may edit it, per-account preferences, and the
 * message shown when the server cannot be reached. Accounts are created through AuthRepository
 * after the session store and feature access are initialised.
 */
package com.lanmevel.app.events

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.events.EventNetworkException
import com.lanmevel.app.data.events.EventQuery
import com.lanmevel.app.data.events.EventRepository
import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventPreferences
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventStatus
import com.lanmevel.app.domain.model.EventType
import com.lanmevel.app.domain.model.RouteMapBounds
import com.lanmevel.app.ui.events.EventFormState
import com.lanmevel.stubs.StubServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EventRepositoryTest {
    @get:Rule
    val app = AppRule()

    private val repository = EventRepository()
    private val context: Context = ApplicationProvider.getApplicationContext()
    // Seed events only: tests elsewhere publish events far ahead.
    private val seeds = EventQuery(dateTo = LocalDate.now().plusDays(30).toString())

    /**
     * The nanoTime suffix changes the name on every call. Each registration becomes the acting
     * account, which the ownership test relies on when it registers a second user.
     */
    private fun register(prefix: String) = runBlocking {
        AuthSessionStore.init(context)
        FeatureAccess.init(context)
        val name = prefix + System.nanoTime() % 1_000_000
        AuthRepository.register(name, "$name@example.org", "sentier42", context)
    }

    @Test
    fun listPagesAndFiltersUpcomingEvents() = runBlocking {
        // The seed events are listed in order, two per page. A total of 3 pages, with one item on
        // page 3, means five seed events: 2 + 2 + 1.
        val first = repository.getEvents(seeds.copy(perPage = 2)).getOrThrow()
        assertEquals(listOf("Sortie VTT des Grands Chenes", "Randonnee du Boisvinet"), first.items.map { it.title })
        assertEquals(3, first.totalPages)
        val boisvinet = first.items[1]
        assertEquals(EventActivity.Hiking, boisvinet.activityType)
        assertEquals(EventType.Official, boisvinet.eventType)
        assertEquals("Boucle du Boisvinet", boisvinet.route?.title)
        assertEquals("250", boisvinet.routeId)
        assertTrue(boisvinet.organizer.verified)

        val last = repository.getEvents(seeds.copy(page = 3, perPage = 2)).getOrThrow()
        assertEquals(listOf("Balade au bord de Loire"), last.items.map { it.title })

        // Filtering on Paid keeps a single seed event, priced 15.0.
        val paid = repository.getEvents(seeds.copy(priceType = EventPriceType.Paid)).getOrThrow()
        assertEquals(listOf("Trail de la foret de Marchenoir"), paid.items.map { it.title })
        assertEquals(15.0, paid.items.single().price)
    }

    @Test
    fun nearbyKeepsEventsInsideTheRadiusWithTheirDistance() = runBlocking {
        // The search is centred on the start of route 250 with a 10 km radius. Results come
        // nearest first, with the Boisvinet event about 0 km away and the next one about 4.6 km
        // away.
        val page = repository.getNearby(47.7512, 1.6489, 10).getOrThrow()
        assertEquals(listOf("Randonnee du Boisvinet", "Sortie VTT des Grands Chenes", "Balade au bord de Loire"), page.items.map { it.title })
        assertEquals(0.0, page.items[0].distanceFromUserKm!!, 0.05)
        assertEquals(4.6, page.items[1].distanceFromUserKm!!, 0.2)
    }

    @Test
    fun mapReturnsThePointsInsideTheBox() = runBlocking {
        val points = repository.getMap(RouteMapBounds(1.5, 47.7, 1.7, 47.8)).getOrThrow()
        // Events 501, 502 and 504 fall inside the box, and event 503 does not. The comparison
        // ignores order.
        assertEquals(setOf("501", "502", "504"), points.map { it.eventId }.toSet())
        assertEquals(47.7804, points.first { it.eventId == "501" }.latitude, 1e-6)
    }

    @Test
    fun submittedEventsWaitForReviewAndOnlyTheirOrganizerEditsThem() = runBlocking {
        register("orga")
        val form = EventFormState(title = "Sortie test", startDateTime = "2099-03-01 08:00", latitude = "45,1", longitude = "5.2", price = "12")
        val created = repository.create(form.toRequest()).getOrThrow()
        assertEquals(EventStatus.PendingReview, created.status)
        // The form's price of "12" comes back as 0.0 because no paid price type was set on the
        // form.
        assertEquals(0.0, created.price)
        // The "YYYY-MM-DD HH:MM" input is stored in ISO form with seconds.
        assertEquals("2099-03-01T08:00:00", created.startDateTime)
        assertEquals(listOf(created.id), repository.myEvents("upcoming").getOrThrow().map { it.id })
        // A pending event is missing from the public list even when the date filter covers its
        // day.
        assertTrue(repository.getEvents(EventQuery(dateFrom = "2099-03-01")).getOrThrow().items.none { it.id == created.id })

        // This second registration makes another user the acting account.
        register("other")
        assertEquals("Action non autorisee.", repository.update(created.id, form.toRequest()).exceptionOrNull()?.message)
        // A pending event is reported as not found to anyone other than its organizer.
        assertEquals("Evenement introuvable.", repository.getEvent(created.id).exceptionOrNull()?.message)
        // A new account starts with (true, 50, all activities).
        assertEquals(EventPreferences(true, 50, EventActivity.entries), repository.preferences().getOrThrow())
        val chosen = EventPreferences(false, 25, listOf(EventActivity.Mtb, EventActivity.Trail))
        assertEquals(chosen, repository.updatePreferences(chosen).getOrThrow())
        assertEquals(chosen, repository.preferences().getOrThrow())
    }

    @Test
    fun unreachableServerGivesTheNetworkMessage() = runBlocking {
        // The finally block restarts the server even when an assertion fails, so the tests that
        // follow can still reach it.
        StubServer.stop()
        try {
            val failure = repository.getEvent("502").exceptionOrNull()
            assertTrue(failure is EventNetworkException)
            assertEquals("Connexion impossible. Verifie le reseau.", failure?.message)
        } finally {
            StubServer.start()
        }
    }
}
