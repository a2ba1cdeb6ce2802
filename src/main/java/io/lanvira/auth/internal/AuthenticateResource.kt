/*
 * Typed Ktor resource: loginTypeApiPath fills the first segment of the path
 * "{loginTypeApiPath}/authenticate".
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "{loginTypeApiPath}/authenticate")
internal class AuthenticateResource(
    val loginTypeApiPath: String
)
