/*
 * Builds a GPX 1.1 document as one string from a title and a list of tracking points, with a
 * single track holding a single segment. toGpx writes the fixed header and wrapper elements,
 * escapes the title through escapeXml, and emits one trkpt per point in list order, with each
 * timestamp rendered by formatTime.
 */
package com.lanmevel.app.data.recording

import com.lanmevel.app.domain.model.TrackingLocation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object GpxExporter {
    fun toGpx(title: String, points: List<TrackingLocation>): String {
        val safeTitle = escapeXml(title)
        val builder = StringBuilder()
        builder.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        builder.appendLine("""<gpx version="1.1" creator="Chemin Libre Android" xmlns="http://www.topografix.com/GPX/1/1">""")
        builder.appendLine("  <trk>")
        builder.appendLine("    <name>$safeTitle</name>")
        builder.appendLine("    <trkseg>")
        // Locale.US keeps the decimal separator a dot, and seven decimals pad or round each
        // coordinate, so 48.85 is written as 48.8500000.
        points.forEach { point ->
            builder.appendLine("      <trkpt lat=\"${"%.7f".format(Locale.US, point.latitude)}\" lon=\"${"%.7f".format(Locale.US, point.longitude)}\">")
            // Points without an altitude get no ele element at all rather than an empty one.
            point.altitudeMeters?.let { altitude ->
                builder.appendLine("        <ele>${"%.1f".format(Locale.US, altitude)}</ele>")
            }
            builder.appendLine("        <time>${formatTime(point.timestampMillis)}</time>")
            builder.appendLine("      </trkpt>")
        }
        builder.appendLine("    </trkseg>")
        builder.appendLine("  </trk>")
        builder.appendLine("</gpx>")
        return builder.toString()
    }

    private fun formatTime(timestampMillis: Long): String {
        // The pattern keeps whole seconds only, so any milliseconds in the timestamp are dropped,
        // and the literal Z is correct only because the zone is set to UTC.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date(timestampMillis))
    }

    private fun escapeXml(text: String): String {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped a second time; "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }
}
