/*
 * Type-safe Ktor resource for the relative path sessions, with no parameters.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("sessions")
internal data object RefreshSessionResource
