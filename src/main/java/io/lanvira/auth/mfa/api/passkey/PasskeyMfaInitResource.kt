/*
 * Ktor type-safe resource for the relative path mfa/passkeys/init, with no parameters.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.resources.Resource

@Resource("mfa/passkeys/init")
internal data object PasskeyMfaInitResource
