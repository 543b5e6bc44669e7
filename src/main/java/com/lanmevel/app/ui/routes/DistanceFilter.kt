package com.lanmevel.app.ui.routes

/**
 * Distance buckets of the catalogue: minKm inclusive, maxKmExclusive exclusive, null for no bound.
 */
enum class DistanceFilter(val label: String, val minKm: Double?, val maxKmExclusive: Double?) {
    All("Toutes", null, null),
    Short("< 10 km", null, 10.0),
    Medium("10-20 km", 10.0, 20.0),
    Long("20-40 km", 20.0, 40.0),
    VeryLong("40 km et +", 40.0, null),
}
