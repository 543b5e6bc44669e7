/*
 * Describes a route saved for offline use and converts it to and from JSON with org.json. toJson
 * writes each field under its own name and fromJson reads the same keys back, so the two must
 * change together when a field is added or renamed. Reading is lenient: missing keys fall back to
 * defaults instead of failing.
 */
package com.lanmevel.app.data.offline

import org.json.JSONArray
import org.json.JSONObject

data class OfflineRouteMetadata(
    val schemaVersion: Int,
    val routeId: String,
    val title: String,
    val distanceKm: Double?,
    val difficulty: String?,
    val activities: List<String>,
    val origin: String,
    val verificationStatus: String?,
    val sourceName: String?,
    val license: String?,
    val attribution: String?,
    val startLatitude: Double?,
    val startLongitude: Double?,
    val gpxLocalPath: String,
    val downloadedAt: Long,
    val gpxSha256: String,
    val gpxBytes: Long
) {
    fun toJson(): JSONObject {
        // With org.json, putting a null value removes the key, so null optional fields are absent
        // from the output rather than stored as null.
        return JSONObject()
            .put("schemaVersion", schemaVersion)
            .put("routeId", routeId)
            .put("title", title)
            .put("distanceKm", distanceKm)
            .put("difficulty", difficulty)
            .put("activities", JSONArray(activities))
            .put("origin", origin)
            .put("verificationStatus", verificationStatus)
            .put("sourceName", sourceName)
            .put("license", license)
            .put("attribution", attribution)
            .put("startLatitude", startLatitude)
            .put("startLongitude", startLongitude)
            .put("gpxLocalPath", gpxLocalPath)
            .put("downloadedAt", downloadedAt)
            .put("gpxSha256", gpxSha256)
            .put("gpxBytes", gpxBytes)
    }

    companion object {
        fun fromJson(raw: String): OfflineRouteMetadata {
            // Only malformed text throws here, as a JSONException from the constructor.
            val json = JSONObject(raw)
            // schemaVersion defaults to 0 when absent, and optString and optLong return an empty
            // string and 0 for missing keys, so a sparse file still yields an object.
            return OfflineRouteMetadata(
                schemaVersion = json.optInt("schemaVersion", 0),
                routeId = json.optString("routeId"),
                title = json.optString("title"),
                distanceKm = json.optNullableDouble("distanceKm"),
                difficulty = json.optNullableString("difficulty"),
                activities = json.optJSONArray("activities").toStringList(),
                origin = json.optString("origin"),
                verificationStatus = json.optNullableString("verificationStatus"),
                sourceName = json.optNullableString("sourceName"),
                license = json.optNullableString("license"),
                attribution = json.optNullableString("attribution"),
                startLatitude = json.optNullableDouble("startLatitude"),
                startLongitude = json.optNullableDouble("startLongitude"),
                gpxLocalPath = json.optString("gpxLocalPath"),
                downloadedAt = json.optLong("downloadedAt"),
                gpxSha256 = json.optString("gpxSha256"),
                gpxBytes = json.optLong("gpxBytes")
            )
        }
    }
}
