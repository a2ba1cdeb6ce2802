/*
 * Type-safe Ktor resource for the relative path users/me, with no parameters.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("users/me")
internal data object RefreshUserResource
