/*
 * Type-safe Ktor resource for the relative path siws/init, with no parameters.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("siws/init")
internal data object SiwsInitResource
