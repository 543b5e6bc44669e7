/*
 * Draws an activity summary onto a bitmap share card, then saves that bitmap either as a cached
 * PNG for a share chooser or into the device's image media store. render sizes the bitmap from the
 * format and scales its layout numbers from a 1080-pixel-wide reference. It then draws, in order,
 * the header, the titles, an optional trace or victory panel, a two-column stat grid and the
 * footer. share needs the content URI that writeCachePng returns, so writeCachePng runs first;
 * saveToGallery stands apart. The shape helpers share one Paint and set its style and color before
 * drawing, while each text call builds its own Paint.
 */
package com.lanmevel.app.ui.components

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.lanmevel.app.R
import com.lanmevel.app.domain.model.TrackingLocation

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object ActivityShareCardRenderer {
    fun render(
        context: Context,
        data: ActivityShareData,
        style: ActivityShareStyle,
        format: ActivityShareFormat,
        includeMap: Boolean,
        maskEnds: Boolean
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(format.width, format.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Every layout constant in render is multiplied by this factor, so a 720-wide format gives
        // about 0.667 and the 64-pixel padding becomes 42.
        val scale = format.width / 1080f
        canvas.drawColor(Color.rgb(7, 16, 9))

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        drawHeader(canvas, context, paint, scale)

        val padding = (64 * scale).toInt()
        val top = (150 * scale).toInt()
        // A blank or whitespace-only title falls back to the fixed label, while the route label
        // below is simply skipped when blank.
        drawText(canvas, data.title.ifBlank { "Sortie libre" }, padding.toFloat(), top.toFloat(), 48 * scale, Color.WHITE, bold = true)
        drawText(canvas, data.activity.uppercase(Locale.FRANCE), padding.toFloat(), top + 56 * scale, 24 * scale, Color.rgb(155, 208, 0), bold = true)
        data.routeLabel?.takeIf { it.isNotBlank() }?.let {
            drawText(canvas, it, padding.toFloat(), top + 92 * scale, 22 * scale, Color.LTGRAY, bold = false)
        }

        // The top of the visual area sits at 250 reference pixels for landscape and 300 for the
        // other formats, scaled like the rest.
        val visualTop = ((if (format == ActivityShareFormat.LANDSCAPE) 250 else 300) * scale).toInt()
        // The height is a fraction of the full card height, for example 1920 times 0.42 gives 806
        // for MAP. The area only gets drawn when a map or a victory panel is actually shown.
        val visualHeight = when (style) {
            ActivityShareStyle.MAP -> (format.height * 0.42f).toInt()
            ActivityShareStyle.VICTORY -> (format.height * 0.22f).toInt()
            ActivityShareStyle.STATS -> (format.height * 0.25f).toInt()
        }
        // A path needs at least two points, and a masked one four, so that a point can be trimmed
        // from each end. With fewer, the map is skipped even when it was requested.
        val hasMap = includeMap && data.points.size >= if (maskEnds) 4 else 2
        if (hasMap) {
            drawTracePanel(canvas, data.points, maskEnds, padding, visualTop, format.width - padding, visualTop + visualHeight, paint)
        } else if (style == ActivityShareStyle.VICTORY) {
            drawVictory(canvas, data.victoryLabel ?: "Sortie terminee", padding, visualTop, format.width - padding, visualTop + visualHeight, paint)
        }

        // When a panel was drawn, the stats start 42 scaled pixels below it. Otherwise they start
        // just under visualTop, which also covers a MAP style whose map was skipped.
        val statsTop = if (hasMap || style == ActivityShareStyle.VICTORY) visualTop + visualHeight + (42 * scale).toInt() else visualTop + (20 * scale).toInt()
        drawStats(canvas, data, padding, statsTop, format.width - padding, paint, scale)
        drawFooter(canvas, data, padding, format.height - (80 * scale).toInt(), paint, scale)
        return bitmap
    }

    fun writeCachePng(context: Context, bitmap: Bitmap): Uri {
        // mkdirs leaves an existing directory untouched, so repeated calls reuse the same folder.
        val directory = File(context.cacheDir, "share-cards").apply { mkdirs() }
        // The name only varies by the millisecond clock, so two cards written in the same
        // millisecond share one file.
        val file = File(directory, "chemin-libre-${System.currentTimeMillis()}.png")
        file.outputStream().use { output -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, output) }
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured to cover the cache subfolder.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    fun share(context: Context, uri: Uri, data: ActivityShareData) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, shareText(data))
            // The receiving app gets read access to the content URI only through this flag.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Partager ma sortie Chemin Libre"))
    }

    fun saveToGallery(context: Context, bitmap: Bitmap): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "chemin-libre-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // From Android Q, the image goes into a Pictures subfolder and is marked pending so
            // other apps do not see it while it is being written. Older versions use the store's
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Chemin Libre")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        // If the media store refuses the insert, nothing is written and the caller gets null.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        context.contentResolver.openOutputStream(uri)?.use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // Clearing IS_PENDING after the write makes the finished image visible; this must follow
        // the compress step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
        }
        return uri
    }

    private fun drawHeader(canvas: Canvas, context: Context, paint: Paint, scale: Float) {
        // The logo is decoded on every render, then drawn from a scaled copy at a fixed
        // 78-reference-pixel square.
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo_chemin_libre)
        val size = (78 * scale).toInt()
        canvas.drawBitmap(Bitmap.createScaledBitmap(logo, size, size, true), 56 * scale, 46 * scale, paint)
        drawText(canvas, "CHEMIN LIBRE", 150 * scale, 82 * scale, 30 * scale, Color.rgb(155, 208, 0), bold = true)
    }

    private fun drawTracePanel(
        canvas: Canvas,
        points: List<TrackingLocation>,
        maskEnds: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        paint: Paint
    ) {
        // The insets and stroke widths in this panel are fixed pixels and are not multiplied by
        // the card scale.
        val rect = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(224, 234, 205)
        canvas.drawRoundRect(rect, 26f, 26f, paint)
        paint.color = Color.rgb(198, 226, 176)
        canvas.drawRoundRect(RectF(left + 22f, top + 18f, right - 24f, bottom - 28f), 20f, 20f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = Color.argb(80, 80, 116, 82)
        // Grid spacing is at least 72 pixels or an eighth of the panel width, so a 952-wide panel
        // gets lines every 119 pixels.
        val grid = max(72f, (right - left) / 8f)
        var x = left + grid
        while (x < right) { canvas.drawLine(x, top + 18f, x, bottom - 28f, paint); x += grid }
        var y = top + grid
        while (y < bottom) { canvas.drawLine(left + 22f, y, right - 24f, y, paint); y += grid }

        // When masking, trim a twelfth of the points, at least one, from each end so start and
        // finish stay hidden.
        val trim = max(1, points.size / 12)
        // For example, 30 points give a trim of 2, and 26 points remain to draw.
        val source = if (maskEnds) points.drop(trim).dropLast(trim) else points
        // The source is never empty, so minOf and maxOf cannot throw. The caller only draws with
        // at least 2 points, or 4 when masking: 4 points drop 1 from each end, leaving 2.
        val minLat = source.minOf { it.latitude }
        val maxLat = source.maxOf { it.latitude }
        val minLon = source.minOf { it.longitude }
        val maxLon = source.maxOf { it.longitude }
        // Each range is floored at 1e-5 degrees so that a track with no east-west or north-south
        // spread still gives a finite scale.
        val lonRange = max(1e-5, maxLon - minLon)
        val latRange = max(1e-5, maxLat - minLat)
        val safeLeft = left + 58f
        val safeTop = top + 50f
        val safeRight = right - 58f
        val safeBottom = bottom - 76f
        // Both axes share the smaller factor to keep the track's shape. A 800 by 400 box with
        // ranges of 0.02 and 0.005 gives 40000 and 80000, so 40000 is used. The trace is then 200
        // tall and centred with 100 pixels above and below.
        val scale = min((safeRight - safeLeft) / lonRange.toFloat(), (safeBottom - safeTop) / latRange.toFloat())
        val traceWidth = lonRange.toFloat() * scale
        val traceHeight = latRange.toFloat() * scale
        val offsetX = safeLeft + (safeRight - safeLeft - traceWidth) / 2f
        val offsetY = safeTop + (safeBottom - safeTop - traceHeight) / 2f
        val path = Path()
        source.forEachIndexed { index, point ->
            val px = offsetX + (point.longitude - minLon).toFloat() * scale
            // The latitude offset is subtracted from the bottom because latitude grows northward
            // while canvas y grows downward.
            val py = offsetY + traceHeight - (point.latitude - minLat).toFloat() * scale
            if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // A wide white stroke under a narrower green one gives the line a light outline.
        paint.strokeWidth = 18f
        paint.color = Color.argb(230, 255, 255, 255)
        canvas.drawPath(path, paint)
        paint.strokeWidth = 10f
        paint.color = Color.rgb(111, 177, 0)
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(7, 16, 9)
        // The dark badge at the panel's bottom left says whether the ends were masked.
        canvas.drawRoundRect(RectF(left + 28f, bottom - 58f, left + 410f, bottom - 18f), 20f, 20f, paint)
        drawText(canvas, if (maskEnds) "Trace partagee" else "Trace GPS complete", left + 48f, bottom - 29f, 22f, Color.WHITE, bold = true)
    }

    private fun drawVictory(canvas: Canvas, label: String, left: Int, top: Int, right: Int, bottom: Int, paint: Paint) {
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(16, 26, 18)
        canvas.drawRoundRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), 22f, 22f, paint)
        drawText(canvas, "NOUVELLE VICTOIRE", left + 36f, top + 70f, 34f, Color.rgb(155, 208, 0), bold = true)
        drawText(canvas, label, left + 36f, top + 126f, 44f, Color.WHITE, bold = true)
    }

    private fun drawStats(canvas: Canvas, data: ActivityShareData, left: Int, top: Int, right: Int, paint: Paint, scale: Float) {
        val stats = listOf(
            "Distance" to formatDistance(data.distanceMeters),
            "Duree" to formatDuration(data.durationMillis),
            "Vitesse" to averageSpeed(data),
            "D+" to (data.elevationGainMeters?.let { "+${it.toInt()} m" } ?: "-")
        )
        // Index modulo 2 picks the column and index divided by 2 picks the row, so the four stats
        // form a 2 by 2 grid. Index 3 lands in the right column, 126 scaled pixels down.
        val colWidth = (right - left) / 2
        stats.forEachIndexed { index, stat ->
            val x = left + (index % 2) * colWidth + (8 * scale).toInt()
            val y = top + 126 * scale * (index / 2)
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(14, 28, 18)
            // Each card is 16 scaled pixels narrower than its column, which leaves a gap between
            // the two columns.
            canvas.drawRoundRect(RectF(x.toFloat(), y, x + colWidth - 16 * scale, y + 92 * scale), 18f * scale, 18f * scale, paint)
            drawText(canvas, stat.second, x + 22f * scale, y + 40f * scale, 40f * scale, Color.WHITE, bold = true)
            drawText(canvas, stat.first.uppercase(Locale.FRANCE), x + 22f * scale, y + 70f * scale, 20f * scale, Color.LTGRAY, bold = false)
        }
    }

    private fun drawFooter(canvas: Canvas, data: ActivityShareData, left: Int, y: Int, paint: Paint, scale: Float) {
        // The date uses French month abbreviations and the device's default time zone.
        val date = SimpleDateFormat("dd MMM yyyy", Locale.FRANCE).format(Date(data.dateMillis))
        drawText(canvas, date, left.toFloat(), y.toFloat(), 24f * scale, Color.LTGRAY, bold = false)
        // A blank or missing route URL falls back to a fixed host. Only a leading https scheme is
        // stripped; other schemes stay as written.
        val url = data.routeUrl?.takeIf { it.isNotBlank() } ?: "trail-app.example"
        drawText(canvas, url.replace("https://", ""), left.toFloat(), y + 34f * scale, 24f * scale, Color.rgb(155, 208, 0), bold = true)
    }

    private fun drawText(canvas: Canvas, text: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        // The y value is the text baseline, and text longer than 56 characters is cut without an
        // ellipsis.
        canvas.drawText(text.take(56), x, y, paint)
    }

    /**
     * The message has four newline-joined lines, and the elevation part of the second line is left
     * out when there is no elevation gain.
     */
    private fun shareText(data: ActivityShareData): String = listOfNotNull(
        "Ma sortie Chemin Libre",
        "${formatDistance(data.distanceMeters)} · ${formatDuration(data.durationMillis)}${data.elevationGainMeters?.let { " · +${it.toInt()} m" } ?: ""}",
        "Les chemins en vrai.",
        data.routeUrl ?: "https://trail-app.example"
    ).joinToString("\n")

    private fun averageSpeed(data: ActivityShareData): String {
        // For example, 5400000 ms is 1.5 hours, so 12000 m gives 8.0 km/h, which the French locale
        // prints as 8,0 km/h.
        val hours = data.durationMillis / 3_600_000.0
        // A zero or negative duration shows a dash instead of dividing by zero.
        if (hours <= 0.0) return "-"
        val kmh = (data.distanceMeters / 1000.0) / hours
        return String.format(Locale.FRANCE, "%.1f km/h", kmh)
    }
}
