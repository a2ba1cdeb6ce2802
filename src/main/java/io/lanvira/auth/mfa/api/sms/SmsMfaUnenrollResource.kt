/*
 * Typed Ktor resource that gives the path for removing SMS MFA.
 */
package io.lanvira.auth.mfa.api.sms

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable @Resource("mfa/passwordless_sms/unenroll") internal data object SmsMfaUnenrollResource
