/*
 * Contract for turning a token string into a Jwt with call syntax.
 */
package io.lanvira.auth.jwt

interface DecodeJwt {
    operator fun invoke(jwtToken: String): Jwt
}
