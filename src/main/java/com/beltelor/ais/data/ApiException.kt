package com.beltelor.ais.data

/**
 * A refused request: code is the HTTP status or the envelope's Status, message the server's Msg.
 */
class ApiException(val code: Int, override val message: String) : Exception(message)
