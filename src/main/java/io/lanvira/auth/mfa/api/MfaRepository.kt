/*
 * Groups the MFA API repositories for TOTP, SMS and passkeys behind one injectable access point.
 */
package io.lanvira.auth.mfa.api

import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository

internal interface MfaRepository {
    val totp: TotpMfaRepository
    val sms: SmsMfaRepository
    val passkey: PasskeyMfaRepository
}
