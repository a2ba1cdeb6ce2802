/*
 * Closed set of MFA factor kinds, each carrying only a Long verification time.
 */
package io.lanvira.auth.internal

sealed interface InternalMfaMethod {
    data class Sms(val verifiedAt: Long) : InternalMfaMethod
    data class Totp(val verifiedAt: Long) : InternalMfaMethod
    data class Passkey(val verifiedAt: Long) : InternalMfaMethod
}
