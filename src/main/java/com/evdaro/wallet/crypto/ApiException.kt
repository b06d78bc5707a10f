package com.evdaro.wallet.crypto

/**
 * Thrown when an API call returns a non-2xx response or a network error.
 * Carries the HTTP [status] code (0 for network failures) and server message.
 */
class ApiException(val status: Int, msg: String) : Exception(msg)
