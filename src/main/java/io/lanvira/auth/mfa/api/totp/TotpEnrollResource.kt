/*
 * Declares the parameterless Ktor Resources route for the mfa/totp/enroll path.
 */
package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("mfa/totp/enroll")
internal data object TotpEnrollResource
