/*
 * Ktor typed resource for the mfa/passkeys/verify route, with no parameters.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("mfa/passkeys/verify")
internal object PasskeyMfaVerifyResource
