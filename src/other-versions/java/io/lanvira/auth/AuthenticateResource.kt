package io.lanvira.auth

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Auth endpoint to authenticate the user with the provided credentials.
 *
 * [loginTypeApiPath] The login type-specific API path to be prepended to '/authenticate'
 */
@Serializable
@Resource("{loginTypeApiPath}/authenticate")
private class AuthenticateResource(val loginTypeApiPath: String)
