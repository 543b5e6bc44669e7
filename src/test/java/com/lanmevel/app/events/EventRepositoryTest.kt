package com.lanmevel.app.events

import com.lanmevel.app.data.events.EventNetworkException
import com.lanmevel.app.data.events.EventQuery
import com.lanmevel.app.data.events.EventRepository
import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventType
import com.lanmevel.app.domain.model.RouteMapBounds
import com.lanmevel.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventRepositoryTest {
    private val repository by lazy { EventRepository() }

    @Before
    fun setUp() {
        StubServer.start()
    }

    @Test
    fun listPagesAndFiltersUpcomingEvents() = runBlocking {
        val first = repository.getEvents(EventQuery(perPage = 2)).getOrThrow()
        assertEquals(listOf("Sortie VTT des Grands Chenes", "Randonnee du Boisvinet"), first.items.map { it.title })
        assertEquals(3, first.totalPages)
        val boisvinet = first.items[1]
        assertEquals(EventActivity.Hiking, boisvinet.activityType)
        assertEquals(EventType.Official, boisvinet.eventType)
        assertEquals("Boucle du Boisvinet", boisvinet.route?.title)
        assertEquals("250", boisvinet.routeId)
        assertTrue(boisvinet.organizer.verified)

        val last = repository.getEvents(EventQuery(page = 3, perPage = 2)).getOrThrow()
        assertEquals(listOf("Balade au bord de Loire"), last.items.map { it.title })

        val paid = repository.getEvents(EventQuery(priceType = EventPriceType.Paid)).getOrThrow()
        assertEquals(listOf("Trail de la foret de Marchenoir"), paid.items.map { it.title })
        assertEquals(15.0, paid.items.single().price)
    }

    @Test
    fun nearbyKeepsEventsInsideTheRadiusWithTheirDistance() = runBlocking {
        val page = repository.getNearby(47.7512, 1.6489, 10).getOrThrow()
        assertEquals(listOf("Randonnee du Boisvinet", "Sortie VTT des Grands Chenes", "Balade au bord de Loire"), page.items.map { it.title })
        assertEquals(0.0, page.items[0].distanceFromUserKm!!, 0.05)
        assertEquals(4.6, page.items[1].distanceFromUserKm!!, 0.2)
    }

    @Test
    fun mapReturnsThePointsInsideTheBox() = runBlocking {
        val points = repository.getMap(RouteMapBounds(1.5, 47.7, 1.7, 47.8)).getOrThrow()
        assertEquals(setOf("501", "502", "504"), points.map { it.eventId }.toSet())
        assertEquals(47.7804, points.first { it.eventId == "501" }.latitude, 1e-6)
        assertEquals(5, repository.getMap(null).getOrThrow().size)
    }

    @Test
    fun unknownEventAndUnreachableServerGiveTheirMessages() = runBlocking {
        assertEquals("Evenement introuvable.", repository.getEvent("9999").exceptionOrNull()?.message)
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
