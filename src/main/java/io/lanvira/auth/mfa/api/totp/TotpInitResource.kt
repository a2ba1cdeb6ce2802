package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/** Ktor Resources path for TOTP initialization. */
@Serializable
@Resource("mfa/totp/init")
internal data object TotpInitResource
