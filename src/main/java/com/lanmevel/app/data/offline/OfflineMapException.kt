/*
 * An IOException subtype that carries only a message, for offline-map failures.
 */
package com.lanmevel.app.data.offline

import java.io.IOException

class OfflineMapException(message: String) : IOException(message)
