// Stand-in for the OpenStreetMap tile server (osmdroid's map and the offline map downloads):
// GET /tiles/{z}/{x}/{y}.png answers a plain 256 x 256 placeholder PNG drawn for that tile, a
// checkerboard of two soft greens with a darker edge, so neighbouring tiles stay apart on screen.
package com.lanmevel.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

object Tiles {
    /** Tiles served since the start, for the tests that check what was fetched. */
    val served = AtomicInteger()

    fun register() {
        StubServer.route("GET", "/tiles/{z}/{x}/{y}.png") { call ->
            val z = call.params["z"]?.toIntOrNull()
            val x = call.params["x"]?.toIntOrNull()
            val y = call.params["y"]?.toIntOrNull()
            if (z == null || x == null || y == null || z !in 0..20 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) {
                return@route error(404, "no_tile", "No tile $z/$x/$y")
            }
            served.incrementAndGet()
            Reply(200, tile(x, y), "image/png")
        }
    }

    private fun tile(x: Int, y: Int): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = if ((x + y) % 2 == 0) Color(0xDCE8D2) else Color(0xC9DBBC)
        graphics.fillRect(0, 0, 256, 256)
        graphics.color = Color(0x9DB58C)
        graphics.drawRect(0, 0, 255, 255)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
