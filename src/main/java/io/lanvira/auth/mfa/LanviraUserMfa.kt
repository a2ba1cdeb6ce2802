package io.lanvira.auth.mfa

/**
 * Functions to verify/manage MFA factors of the user.
 */
interface LanviraUserMfa {
    /**
     * TOTP functions.
     */
    val totp: MfaTotp

    /**
     * SMS functions.
     */
    val sms: MfaSms

    /**
     * Passkeys functions.
     */
    val passkeys: MfaPasskeys
}
