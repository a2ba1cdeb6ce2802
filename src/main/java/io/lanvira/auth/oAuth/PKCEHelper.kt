/*
 * Declares PKCE helpers; the challenge is derived from a verifier generated beforehand.
 */
package io.lanvira.auth.oAuth

interface PKCEHelper {
    fun generateCodeVerifier(): String
    fun generateStateCode(): String
    fun deriveCodeChallenge(codeVerifier: String): String
}
