package io.lanvira.auth

/**
 * Exception thrown when authentication operations fail.
 *
 * @param message A descriptive error message.
 */
open class AuthenticationException(message: String) : Exception(message)
