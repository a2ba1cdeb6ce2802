package io.lanvira.auth

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Auth endpoint to initialize OAuth.
 */
@Serializable
@Resource("oauth/init")
private data object OauthInitResource
