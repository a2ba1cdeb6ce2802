/*
 * Lists the three providers that the OAuth login, link and unlink calls accept.
 */
package io.lanvira.auth.oAuth

enum class OAuthProvider {
    Google,
    Twitter,
    Discord
}
