/*
 * Holds metadata for an offline map and converts it to and from JSON. toJson writes the fields
 * flat and nests the bounds under bbox as north/south/east/west. fromJson reads that same layout
 * back, so the key names in both methods must stay in step.
 */
package com.lanmevel.app.data.offline

import com.lanmevel.app.domain.model.GpxBounds

import org.json.JSONException
import org.json.JSONObject

data class OfflineMapMetadata(
    val mapOffline: Boolean,
    val tileCount: Int,
    val tileBytes: Long,
    val minZoom: Int,
    val maxZoom: Int,
    val bbox: GpxBounds,
    val downloadedAt: Long,
    val tileSource: String
) {
    /**
     * org.json rejects non-finite doubles in put, so NaN or infinite bounds make this throw
     * JSONException.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("mapOffline", mapOffline)
            .put("tileCount", tileCount)
            .put("tileBytes", tileBytes)
            .put("minZoom", minZoom)
            .put("maxZoom", maxZoom)
            .put(
                "bbox",
                JSONObject()
                    .put("north", bbox.maxLatitude)
                    .put("south", bbox.minLatitude)
                    .put("east", bbox.maxLongitude)
                    .put("west", bbox.minLongitude)
            )
            .put("downloadedAt", downloadedAt)
            .put("tileSource", tileSource)

    companion object {
        @Throws(JSONException::class)
        fun fromJson(raw: String): OfflineMapMetadata {
            // Malformed text fails here with JSONException.
            val json = JSONObject(raw)
            // A missing bbox object throws, while every other top-level field falls back to a
            // default.
            val bbox = json.getJSONObject("bbox")
            // optDouble gives NaN for any absent bound key, so a partial bbox produces NaN
            // coordinates instead of failing.
            return OfflineMapMetadata(
                mapOffline = json.optBoolean("mapOffline", false),
                tileCount = json.optInt("tileCount", 0),
                tileBytes = json.optLong("tileBytes", 0L),
                minZoom = json.optInt("minZoom", 0),
                maxZoom = json.optInt("maxZoom", 0),
                bbox = GpxBounds(
                    minLatitude = bbox.optDouble("south"),
                    maxLatitude = bbox.optDouble("north"),
                    minLongitude = bbox.optDouble("west"),
                    maxLongitude = bbox.optDouble("east")
                ),
                downloadedAt = json.optLong("downloadedAt"),
                tileSource = json.optString("tileSource")
            )
        }
    }
}
