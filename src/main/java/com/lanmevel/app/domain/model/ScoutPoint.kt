/*
 * Plain latitude and longitude pair, compared by value as a data class.
 */
package com.lanmevel.app.domain.model

data class ScoutPoint(val latitude: Double, val longitude: Double)
