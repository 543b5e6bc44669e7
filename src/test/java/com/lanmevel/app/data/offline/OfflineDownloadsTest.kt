/*
 * Tests offline route and map downloads against the StubServer. A route is fetched through the
 * production repository and stored by OfflineRouteRepository, and only then does
 * OfflineMapRepository estimate and download map tiles for its id. Both repositories are objects
 * that init() points at the application context before every test. The tests cover the zoom 12–15
 * estimate and its byte figure, the refusal above 350 tiles, cancelling and resuming through
 * RouteDetailViewModel, and the GPX checks that run before a route counts as offline.
 */
package com.lanmevel.app.data.offline

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.data.repository.RouteRepositoryProvider
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteGpx
import com.lanmevel.stubs.Reply
import com.lanmevel.stubs.StubServer
import android.os.Looper
import com.lanmevel.app.ui.routes.RouteDetailUiState
import com.lanmevel.app.ui.components.configureOfflineTileProvider
import com.lanmevel.app.ui.routes.RouteDetailViewModel
import kotlinx.coroutines.runBlocking
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OfflineDownloadsTest {
    @get:Rule
    val app = AppRule()

    @Before
    fun init() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Both objects are used through static calls, so each one must have a context before any
        // download below runs.
        OfflineRouteRepository.init(context)
        OfflineMapRepository.init(context)
    }

    /**
     * Every map test calls this first, because the map estimate is asked by route id after the
     * route is stored. getOrThrow makes a failed fetch or store fail the test at once.
     */
    private fun downloadRoute(id: String): Route = runBlocking {
        val route = RouteRepositoryProvider.production.getRoute(id).getOrThrow()
        OfflineRouteRepository.downloadRoute(route).getOrThrow()
        route
    }

    @Test
    fun mapOfAShortRouteIsEstimatedOnZoom12To15AndDownloaded() = runBlocking {
        downloadRoute("250")
        val estimate = OfflineMapRepository.estimate("250").getOrThrow()
        // A short route gets tiles from zoom 12 up to zoom 15 inclusive.
        assertEquals(12 to 15, estimate.minZoom to estimate.maxZoom)
        assertTrue(estimate.tileCount in 4..350)
        // The byte estimate is exactly 25,000 bytes per tile. For example, 120 tiles give
        // 3,000,000 bytes.
        assertEquals(estimate.tileCount * 25_000L, estimate.estimatedBytes)

        val metadata = OfflineMapRepository.downloadMap("250").getOrThrow()
        assertTrue(metadata.mapOffline)
        assertEquals(estimate.tileCount, metadata.tileCount)
        // After a finished download, progress reports AVAILABLE, and the route-side storage counts
        // the same tiles as the estimate.
        assertEquals(OfflineMapDownloadStatus.AVAILABLE, OfflineMapRepository.progress("250")?.status)
        assertEquals(estimate.tileCount, OfflineRouteRepository.storage("250").mapTileCount)

        // A map that showed the route's offline tiles fetches online ones again for a route without them.
        val map = MapView(ApplicationProvider.getApplicationContext())
        configureOfflineTileProvider(map.context, map, "250")
        // Given a route id that has stored tiles, the helper installs a provider other than the
        // online MapTileProviderBasic. Passing null on the same MapView puts the basic provider
        // back.
        assertFalse(map.tileProvider is MapTileProviderBasic)
        configureOfflineTileProvider(map.context, map, null)
        assertTrue(map.tileProvider is MapTileProviderBasic)
    }

    @Test
    fun mapOverThe350TileLimitIsRefused() = runBlocking {
        downloadRoute("254")
        // This precondition makes sure the refusal below comes from the tile cap and not from some
        // other failure.
        assertTrue(OfflineMapRepository.estimate("254").getOrThrow().tileCount > 350)
        val failure = OfflineMapRepository.downloadMap("254").exceptionOrNull()
        assertEquals("Zone trop grande pour le telechargement hors ligne.", failure?.message)
        // A refused download writes no tiles and no metadata, so nothing is left half-stored.
        assertEquals(0, OfflineMapRepository.storage("254").tileCount)
        assertEquals(null, OfflineMapRepository.metadata("254"))
    }

    @Test
    fun cancelledMapDownloadLeavesNoTemporaryTileAndCanResume() {
        downloadRoute("250")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val viewModel = RouteDetailViewModel.Factory("250", RouteRepositoryProvider.production, context)
            .create(RouteDetailViewModel::class.java)
        // Returns null while the UI state is anything other than Success, which also lets waitFor
        // skip the loading state.
        fun state() = viewModel.uiState.value as? RouteDetailUiState.Success
        // Polls at most 200 times with 50 ms sleeps, about 10 s in all. It returns only when the
        // state is Success and its message equals the one asked for, so waitFor(null) waits for a
        // loaded screen with no message.
        fun waitFor(message: String?) {
            repeat(200) {
                // Robolectric runs queued main-thread work only when told, so the looper is
                // drained before each look at the state.
                shadowOf(Looper.getMainLooper()).idle()
                if (state() != null && state()?.message == message) return
                Thread.sleep(50)
            }
            throw AssertionError("Expected '$message', got ${viewModel.uiState.value}")
        }
        waitFor(null)
        viewModel.downloadOfflineMap()
        // The cancel comes straight after the start, with no looper idling in between, so it acts
        // on a download that has only just begun.
        viewModel.cancelOfflineMapDownload()
        waitFor("Telechargement annule. Reprise possible.")
        assertFalse(state()!!.isMapBusy)
        // The cancel must also remove any partly written tile data, not just stop the job.
        assertEquals(0L, OfflineMapRepository.storage("250").temporaryBytes)
        // A second start after the cancel must reach the available state.
        viewModel.downloadOfflineMap()
        waitFor("Carte disponible hors ligne.")
        assertEquals(OfflineMapDownloadStatus.AVAILABLE, state()!!.mapProgress?.status)
    }

    @Test
    fun gpxStructureIsCheckedBeforeTheRouteIsKept() = runBlocking {
        // There are four bodies. One is JSON, one has an XML root other than gpx, one is a gpx
        // whose track segment has no points, and one is a gpx with a single route point, sent as a
        // JSON string with escaped quotes.
        val bodies = mapOf(
            "json" to """{"gpx": "none"}""",
            "kml" to """<kml><Placemark/></kml>""",
            "empty" to """<gpx version="1.1"><trk><trkseg/></trk></gpx>""",
            "route" to "\"<gpx version=\\\"1.1\\\"><rte><rtept lat=\\\"47.7\\\" lon=\\\"1.6\\\"/></rte></gpx>\"",
        )
        // Serves the body chosen by the path name as text/plain. getValue throws for any name that
        // is not in the map.
        StubServer.route("GET", "/test-gpx/{name}") { call -> Reply(200, bodies.getValue(call.params.getValue("name")).toByteArray(), "text/plain") }
        // Returns the failure message of the download, or null when it succeeds.
        fun download(name: String) = runBlocking { OfflineRouteRepository.downloadRoute(testRoute(name)).exceptionOrNull()?.message }
        assertEquals("GPX non XML.", download("json"))
        assertEquals("Racine GPX absente.", download("kml"))
        assertEquals("Trace GPX sans point exploitable.", download("empty"))
        // A rejected GPX leaves its route (id "t-" plus the body name) not offline.
        assertFalse(OfflineRouteRepository.isOffline("t-empty"))
        // A route point alone is enough, and a GPX sent as a JSON string is unwrapped.
        assertEquals(null, download("route"))
        assertTrue(OfflineRouteRepository.isOffline("t-route"))
    }

    /**
     * Copies route 251, changing only the id to "t-<name>" and the GPX URL to the stub endpoint
     * above, so each body is tested on an otherwise real route.
     */
    private fun testRoute(name: String): Route {
        val base = runBlocking { RouteRepositoryProvider.production.getRoute("251").getOrThrow() }
        return base.copy(id = "t-$name", gpx = RouteGpx(true, null, "${StubServer.baseUrl}/test-gpx/$name", null))
    }
}
