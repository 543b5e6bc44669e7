/*
 * Exception subclass that adds nothing but a required message string.
 */
package com.lanmevel.app.data.repository

class GpxInvalidException(message: String) : Exception(message)
