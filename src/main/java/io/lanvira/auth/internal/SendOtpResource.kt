/*
 * Ktor resource whose otpTypeApiPath value becomes the segment before init in the path.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("{otpTypeApiPath}/init")
internal class SendOtpResource(val otpTypeApiPath: String)
