/*
 * Serializable Ktor resource that maps to the relative path users/me.
 */
package io.lanvira.auth

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("users/me")
private object RefreshUserResource
