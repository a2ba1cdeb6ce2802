/*
 * Ktor typed resource for the mfa/passwordless_sms/enroll route, with no parameters.
 */
package io.lanvira.auth.mfa.api.sms

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("mfa/passwordless_sms/enroll")
internal object SmsMfaEnrollResource
