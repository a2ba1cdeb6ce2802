package io.lanvira.auth.mfa.api.totp

import kotlinx.serialization.Serializable

/** Request body carrying a TOTP code: `{"code": "..."}`. */
@Serializable
internal data class TotpCodeRequest(val code: String)
