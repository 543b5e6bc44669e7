// The start (see README): plays the device's and the user's part only. It creates MainActivity
// through Robolectric with the real manifest and resources, starts the stand-ins (stubs/), opens
// the given link, plays the given steps as a user's taps, then saves a PNG of the screen and prints
// its visible text. Meanwhile it runs the services the app starts, lets the device's clock go on,
// answers the system pickers and prints what the app hands to other apps.
//   -Dlink=https://hikeroute.example/events/<id>   a start link (else the launcher intent)
//   -Dgpx=path/to/track.gpx                        its points are the device's locations (the
//                                                  first before the start, the next on "walk")
//   -Dsteps="click:Explorer;input:Rechercher=lac;walk:20;wait:3;back"   (README lists the steps)
//   -Dout=target/start                              where the PNGs go
package com.lanmevel.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.tracking.TrackingHost
import com.lanmevel.stubs.StubServer
import com.lanmevel.stubs.device.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h740dp")
class Launcher {
    @get:Rule
    @OptIn(ExperimentalTestApi::class)
    val compose = mainThreadEffects { createEmptyComposeRule(it) }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = TrackingHost(app)
    private val track = ArrayDeque<Pair<Double, Double>>()
    private var picker: ShadowActivity.IntentForResult? = null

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
            settle(scenario, 3.0)
            val steps = prop("steps")?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            for ((index, step) in steps.withIndex()) {
                val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
                val dp = { arg.split(',').map { it.trim().toFloat() * app.resources.displayMetrics.density } }
                val played = runCatching {
                    when (verb) {
                        "click" -> reveal(arg).performClick()
                        "input" -> reveal(arg.substringBefore('=')).performTextReplacement(arg.substringAfter('='))
                        "walk" -> feed(arg.toIntOrNull() ?: track.size)
                        "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                        "wait" -> settle(scenario, arg.toDoubleOrNull() ?: 1.0)
                        "pick" -> scenario.onActivity { pick(it, arg.split(',').map { path -> Uri.fromFile(File(path.trim()).absoluteFile) }) }
                        "tap" -> scenario.onActivity { touch(it, dp().let { (x, y) -> listOf(x to y, x to y) }) }
                        "drag" -> scenario.onActivity { touch(it, dp().let { (x1, y1, x2, y2) -> (0..10).map { x1 + (x2 - x1) * it / 10 to y1 + (y2 - y1) * it / 10 } }) }
                        else -> error("Unknown step '$step'")
                    }
                }
                settle(scenario, 1.5)
                report(scenario, "after step ${index + 1} ($step)", "step-${index + 1}")
                // A step that can't be played ends the run; what the screen shows then is reported below.
                val failure = played.exceptionOrNull() ?: continue
                println("!! step ${index + 1} ($step) not played: ${failure.message}")
                break
            }
            report(scenario, "screen", "screen")
        }
    }

    /**
     * The node showing [text] or described by it (icons), brought into view in each scrollable
     * parent (lazy lists included). One that can be clicked comes first, and in the topmost window
     * (a dialog over the screen).
     */
    private fun reveal(text: String): SemanticsNodeInteraction {
        val matcher = hasText(text) or hasContentDescription(text)
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(matcher) } }
        }
        val found = compose.onAllNodes(isRoot()).fetchSemanticsNodes().reversed()
            .map { root -> descendants(root).filter { matcher.matches(it) } }
        val node = found.firstNotNullOfOrNull { nodes -> nodes.firstOrNull { hasClickAction().matches(it) } }
            ?: found.firstNotNullOfOrNull { it.firstOrNull() } ?: error("Nothing shows '$text'")
        generateSequence(node.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.map { it.id }.toList().forEach { parentId ->
            val (child, parent) = byId(node.id).fetchSemanticsNode() to byId(parentId).fetchSemanticsNode()
            val (inner, outer) = Rect(child.positionInRoot, child.size.toSize()) to parent.boundsInRoot
            val dx = if (inner.left < outer.left) inner.left - outer.left else maxOf(0f, minOf(inner.right - outer.right, inner.left - outer.left))
            val dy = if (inner.top < outer.top) inner.top - outer.top else maxOf(0f, minOf(inner.bottom - outer.bottom, inner.top - outer.top))
            compose.runOnUiThread { parent.config[SemanticsActions.ScrollBy].action?.invoke(dx, dy) }
            compose.waitForIdle()
        }
        return byId(node.id)
    }

    private fun descendants(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { descendants(it) }

    private fun byId(id: Int) = compose.onNode(SemanticsMatcher("id $id") { it.id == id })

    /** Answers the picker the app opened last with these files, as the system's picker hands them back. */
    private fun pick(activity: Activity, uris: List<Uri>) {
        val request = picker ?: error("No picker is open")
        val data = Intent().setData(uris.first()).apply {
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        picker = null
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** A finger down on the first point, moved through the others and lifted on the last (window pixels). */
    private fun touch(activity: Activity, points: List<Pair<Float, Float>>) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { index, (x, y) ->
            val action = when (index) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(down, down + index * 16L, action, x, y, 0)
            activity.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /**
     * Lets [seconds] of the device's time pass: the main looper's and Compose's clocks go on while the
     * app's background work (network, disk) runs, the services the app started receive their
     * intents, and the activities it asked the system to start are printed (a picker stays open for
     * "pick").
     */
    private fun settle(scenario: ActivityScenario<MainActivity>, seconds: Double) {
        repeat(maxOf(1, (seconds * 10).toInt())) {
            host.runStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            scenario.onActivity { activity ->
                generateSequence { shadowOf(activity).nextStartedActivityForResult }.forEach { started ->
                    println("-> the app starts: " + describe(started.intent))
                    if (started.requestCode >= 0) picker = started
                }
            }
            Thread.sleep(100)
        }
    }

    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action,
        intent.type?.let { "type=$it" },
        intent.dataString?.let { "data=$it" },
        intent.extras?.let { extras ->
            extras.keySet().sorted().joinToString(", ", "{", "}") { key ->
                @Suppress("DEPRECATION") val value = extras.get(key)
                "$key=" + when (value) { is Intent -> "[" + describe(value) + "]"; is Array<*> -> value.contentToString(); else -> value }
            }
        },
    ).joinToString(" ")

    /** The device's next [count] fixes, 3 s apart (TrackingHost.fix). */
    private fun feed(count: Int) {
        repeat(count.coerceAtMost(track.size)) {
            val (lat, lng) = track.removeFirst()
            host.fix(lat, lng)
            host.runStartedServices()
        }
    }

    private fun report(scenario: ActivityScenario<MainActivity>, title: String, name: String) {
        val out = File(prop("out") ?: "target/start").apply { mkdirs() }
        // A first draw makes the maps ask for their tiles; the second, saved, shows them.
        var image: Bitmap? = null
        repeat(2) {
            settle(scenario, 1.0)
            scenario.onActivity { activity ->
                val screen = activity.window.decorView
                image = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { bitmap ->
                    val canvas = Canvas(bitmap)
                    // Each window the app has open, bottom to top: the screen, then dialogs, menus and pop-ups.
                    WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.forEach { window ->
                        val params = window.layoutParams as WindowManager.LayoutParams
                        if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                        // Placed as the window manager places it: by its gravity and offset on the screen.
                        val at = android.graphics.Rect().also { Gravity.apply(params.gravity, window.width, window.height, android.graphics.Rect(0, 0, screen.width, screen.height), params.x, params.y, it) }
                        canvas.save()
                        canvas.translate(at.left.toFloat(), at.top.toFloat())
                        window.draw(canvas)
                        canvas.restore()
                    }
                }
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
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { "($it)" },
        ).filter { it.isNotBlank() }
        return own + node.children.flatMap { texts(it) }
    }

    private fun readGpx(file: File): List<Pair<Double, Double>> =
        Regex("<trkpt[^>]*lat=\"([-0-9.]+)\"[^>]*lon=\"([-0-9.]+)\"|<trkpt[^>]*lon=\"([-0-9.]+)\"[^>]*lat=\"([-0-9.]+)\"")
            .findAll(file.readText()).map { m ->
                m.groupValues[1].ifEmpty { m.groupValues[4] }.toDouble() to m.groupValues[2].ifEmpty { m.groupValues[3] }.toDouble()
            }.toList()

    private fun prop(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }
}
