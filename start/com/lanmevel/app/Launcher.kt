// The start (see README): plays the host's part only. It creates MainActivity through Robolectric
// with the real manifest and resources, starts the stand-ins (stubs/), opens the given link, plays
// the given steps as a user's taps, then saves a PNG of the screen and prints its visible text.
//   -Dlink=https://hikeroute.example/events/<id>   a start link (else the launcher intent)
//   -Dgpx=path/to/track.gpx                        its points are the device's locations (the
//                                                  first before the start, the next on "walk")
//   -Dsteps="click:Explorer;input:Rechercher=lac;walk:20;wait:3;back"
//   -Dout=target/start                              where the PNGs go
package com.lanmevel.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.stubs.StubServer
import com.lanmevel.stubs.device.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val track = ArrayDeque<Location>()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        StubServer.start()
        prop("gpx")?.let { path -> track += readGpx(File(path)) }
        if (track.isNotEmpty()) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            feed(1)
        }
        val intent = prop("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN)
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).use { scenario ->
            settle(3.0)
            prop("steps")?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEachIndexed { index, step ->
                val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
                when (verb) {
                    "click" -> reveal(arg).performClick()
                    "input" -> reveal(arg.substringBefore('=')).performTextReplacement(arg.substringAfter('='))
                    "walk" -> feed(arg.toIntOrNull() ?: track.size)
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> settle(arg.toDoubleOrNull() ?: 1.0)
                    else -> error("Unknown step '$step'")
                }
                settle(1.5)
                report(scenario, "after step ${index + 1} ($step)", "step-${index + 1}")
            }
            report(scenario, "screen", "screen")
        }
    }

    /** The first node showing [text] or described by it (icons), scrolled into view (lazy lists included). */
    private fun reveal(text: String): SemanticsNodeInteraction {
        val matcher = hasText(text) or hasContentDescription(text)
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(matcher) } }
        }
        return compose.onAllNodes(matcher).onFirst().also { runCatching { it.performScrollTo() } }
    }

    /** Runs the main looper and lets the app's background work (network, disk) go on. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    /** The device's next [count] fixes, one per second of walking. */
    private fun feed(count: Int) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        repeat(count.coerceAtMost(track.size)) {
            val fix = track.removeFirst().apply { time = System.currentTimeMillis() }
            shadowOf(manager).simulateLocation(fix)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun report(scenario: ActivityScenario<MainActivity>, title: String, name: String) {
        val out = File(prop("out") ?: "target/start").apply { mkdirs() }
        // A first draw makes the maps ask for their tiles; the second, saved, shows them.
        var image: Bitmap? = null
        repeat(2) {
            settle(1.0)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            }
        }
        File(out, "$name.png").outputStream().use { image?.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $title")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> texts(root).forEach { println(it) } }
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
        ).filter { it.isNotBlank() }
        return own + node.children.flatMap { texts(it) }
    }

    private fun readGpx(file: File): List<Location> =
        Regex("<trkpt[^>]*lat=\"([-0-9.]+)\"[^>]*lon=\"([-0-9.]+)\"|<trkpt[^>]*lon=\"([-0-9.]+)\"[^>]*lat=\"([-0-9.]+)\"")
            .findAll(file.readText()).map { m ->
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = (m.groupValues[1].ifEmpty { m.groupValues[4] }).toDouble()
                    longitude = (m.groupValues[2].ifEmpty { m.groupValues[3] }).toDouble()
                    accuracy = 5f
                }
            }.toList()

    private fun prop(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }
}
