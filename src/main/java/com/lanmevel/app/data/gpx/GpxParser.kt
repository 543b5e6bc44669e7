/*
 * Reads a GPX XML stream with a pull parser and returns one GpxPoint per `trkpt` element, in
 * document order. Local variables carry the current point's coordinates, elevation and time across
 * parser events. `currentTextTag` tells TEXT events whether they belong to an `ele` or `time`
 * element. A point is emitted at `</trkpt>` only if both coordinates parsed; missing elevation or
 * time become null. Other elements, such as `wpt` or `rtept`, add nothing, and the stream is left
 * open for the caller.
 */
package com.lanmevel.app.data.gpx

import com.lanmevel.app.domain.model.GpxPoint
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class GpxParser {

    fun parse(inputStream: InputStream): List<GpxPoint> {
        val parser = XmlPullParserFactory.newInstance().apply {
            // With namespace awareness on, `parser.name` is the local name, so elements in the GPX
            // default namespace still match "trkpt".
            isNamespaceAware = true
        }.newPullParser()

        // A null encoding lets the parser detect it from the stream or the XML declaration.
        parser.setInput(inputStream, null)

        val points = mutableListOf<GpxPoint>()
        var currentLatitude: Double? = null
        var currentLongitude: Double? = null
        var currentAltitude: Double? = null
        var currentTime: String? = null
        var currentTextTag: String? = null

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "trkpt" -> {
                            // A missing or non-numeric attribute, such as lat="abc", becomes null,
                            // and the point is then skipped at its end tag.
                            currentLatitude = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                            currentLongitude = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                            // This reset drops any `time` or `ele` read outside a point, for
                            // example in metadata, so it cannot attach to this point.
                            currentAltitude = null
                            currentTime = null
                        }
                        "ele", "time" -> currentTextTag = parser.name
                    }
                }

                // Whitespace between tags also arrives as TEXT. It is ignored whenever no `ele` or
                // `time` element is open.
                XmlPullParser.TEXT -> {
                    when (currentTextTag) {
                        "ele" -> currentAltitude = parser.text?.trim()?.toDoubleOrNull()
                        "time" -> currentTime = parser.text?.trim()?.takeIf { it.isNotBlank() }
                    }
                }

                XmlPullParser.END_TAG -> {
                    when (parser.name) {
                        "trkpt" -> {
                            val latitude = currentLatitude
                            val longitude = currentLongitude
                            if (latitude != null && longitude != null) {
                                points.add(
                                    GpxPoint(
                                        latitude = latitude,
                                        longitude = longitude,
                                        altitudeMeters = currentAltitude,
                                        time = currentTime
                                    )
                                )
                            }
                            // Clearing after each point keeps values from leaking into the next
                            // `trkpt`, even if that point lacks `ele` or `time`.
                            currentLatitude = null
                            currentLongitude = null
                            currentAltitude = null
                            currentTime = null
                        }
                        "ele", "time" -> currentTextTag = null
                    }
                }
            }

            eventType = parser.next()
        }

        return points
    }
}
