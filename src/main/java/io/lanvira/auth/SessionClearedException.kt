package io.lanvira.auth

/**
 * Exception thrown when an operation cannot complete because the session was cleared.
 *
 * @param message The error message.
 */
internal class SessionClearedException(message: String) : AuthenticationException(message)
