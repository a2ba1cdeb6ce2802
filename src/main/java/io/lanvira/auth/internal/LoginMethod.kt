/*
 * Closed set of login method values, whose declaration order fixes each ordinal.
 */
package io.lanvira.auth.internal

enum class LoginMethod {
    CustomAccessToken,
    Sms,
    Email,
    Siwe,
    Oauth,
    Passkey,
    Siws
}
