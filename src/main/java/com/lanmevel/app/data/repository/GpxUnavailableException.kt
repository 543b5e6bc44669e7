/*
 * Holds the exception for a route that has no usable GPX trace.
 */
package com.lanmevel.app.data.repository

class GpxUnavailableException(message: String) : Exception(message)
