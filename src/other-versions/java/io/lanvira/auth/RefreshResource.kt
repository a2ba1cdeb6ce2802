/*
 * Declares a Ktor type-safe route resource for the sessions path.
 */
package io.lanvira.auth

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * A parameterless singleton, so the route takes no path or query values.
 */
@Serializable
@Resource("sessions")
internal data object RefreshResource
