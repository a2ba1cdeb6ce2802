/*
 * Ktor resource whose path puts otpTypeApiPath before init, for example passwordless/init.
 */
package io.lanvira.auth

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("{otpTypeApiPath}/init")
private class SendOtpResource(val otpTypeApiPath: String)
