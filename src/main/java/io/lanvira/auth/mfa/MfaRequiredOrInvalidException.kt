package io.lanvira.auth.mfa

/**
 * This is an exception that is thrown when MFA is required or invalid.
 */
object MfaRequiredOrInvalidException : Exception()
