/*
 * Serializable Ktor resource that maps to the relative path sessions.
 */
package io.lanvira.auth

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("sessions")
private object RefreshSessionResource
