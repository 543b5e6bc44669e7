/*
 * Declares an IOException subtype that carries only a message, so any IOException catch also
 * handles it.
 */
package com.lanmevel.app.data.repository

import java.io.IOException

class RouteNetworkException(message: String) : IOException(message)
