package io.lanvira.auth.internal

/**
 * Adding an entry breaks every exhaustive `when` expression over this enum.
 */
internal enum class LoginMethod {
    CustomAccessToken,
    Sms,
    Email,
    Siwe,
    Oauth,
    Passkey,
    Siws
}
