/*
 * Declares the parameterless Ktor Resources route for the mfa/totp/unenroll path.
 */
package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("mfa/totp/unenroll")
internal data object TotpUnenrollResource
