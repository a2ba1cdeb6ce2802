/*
 * Typed Ktor resource that gives the SMS MFA verification endpoint path.
 */
package io.lanvira.auth.mfa.api.sms

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable @Resource("mfa/passwordless_sms/verify") internal data object SmsMfaVerifyResource
