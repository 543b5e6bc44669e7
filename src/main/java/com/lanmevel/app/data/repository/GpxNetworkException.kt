/*
 * Message-only Exception subclass, a distinct type that callers can catch separately.
 */
package com.lanmevel.app.data.repository

class GpxNetworkException(message: String) : Exception(message)
