/*
 * An IOException subclass built from a message alone, so any IOException handler also catches it.
 */
package com.lanmevel.app.data.events

import java.io.IOException

class EventNetworkException(message: String) : IOException(message)
