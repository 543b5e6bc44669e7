/*
 * Defines an IOException subtype carrying only a message, so IOException handlers also catch it.
 */
package com.lanmevel.app.data.offline

import java.io.IOException

class OfflineRouteException(message: String) : IOException(message)
