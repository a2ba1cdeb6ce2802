/*
 * Typed Ktor resource for the fixed path "oauth/init". It is a data object because the path takes
 * no parameters.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "oauth/init")
internal data object OauthInitResource
