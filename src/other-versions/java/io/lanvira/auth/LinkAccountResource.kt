package io.lanvira.auth

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Auth endpoint to link the user with the provided credentials.
 *
 * [loginTypeApiPath] The login type-specific API path to be prepended to '/link'
 */
@Serializable
@Resource("{loginTypeApiPath}/link")
private class LinkAccountResource(val loginTypeApiPath: String)
