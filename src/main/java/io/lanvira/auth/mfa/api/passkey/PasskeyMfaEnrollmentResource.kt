/*
 * Ktor type-safe resource for the relative path mfa/passkeys/enrollment, with no parameters.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.resources.Resource

@Resource("mfa/passkeys/enrollment")
internal data object PasskeyMfaEnrollmentResource
