/*
 * An IllegalStateException subclass that takes only a message and no cause.
 */
package com.lanmevel.app.data.events

class EventDataException(message: String) : IllegalStateException(message)
