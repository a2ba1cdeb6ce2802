package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Resource definition for the MFA TOTP verify endpoint.
 */
@Resource("mfa/totp/verify")
@Serializable
internal object TotpVerifyResource
