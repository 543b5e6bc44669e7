/*
 * Declares an IllegalStateException subtype that carries only a message, so IllegalStateException
 * handlers also catch it.
 */
package com.lanmevel.app.data.repository

class RouteDataException(message: String) : IllegalStateException(message)
