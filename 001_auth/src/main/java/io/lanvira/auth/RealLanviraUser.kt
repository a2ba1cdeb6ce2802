package io.lanvira.auth

import io.lanvira.auth.internal.InternalMfaMethod

/**
 * Maps each internal MFA method one-to-one, keeping its verification time.
 */
internal fun InternalMfaMethod.toMfaMethod(): MfaMethod = when (this) {
    is InternalMfaMethod.Passkey -> MfaMethod.Passkey(verifiedAt = verifiedAt)
    is InternalMfaMethod.Sms -> MfaMethod.Sms(verifiedAt = verifiedAt)
    is InternalMfaMethod.Totp -> MfaMethod.Totp(verifiedAt = verifiedAt)
}
