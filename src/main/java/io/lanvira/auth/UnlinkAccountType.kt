/*
 * Five immutable variants, each naming one linked identity by email, phone number, address, or
 * OAuth provider plus subject; since the interface is sealed, an exhaustive when-expression must
 * handle all five.
 */
package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider

sealed interface UnlinkAccountType {

    data class Email(
        val email: String
    ): UnlinkAccountType

    data class Sms(
        val phoneNumber: String
    ): UnlinkAccountType

    data class Siwe(
        val address: String
    ): UnlinkAccountType

    data class Siws(
        val address: String
    ): UnlinkAccountType

    data class OAuth(
        val oAuthProvider: OAuthProvider,
        val subject: String
    ): UnlinkAccountType
}
