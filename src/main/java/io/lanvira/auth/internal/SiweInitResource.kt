/*
 * Type-safe Ktor resource for the relative path siwe/init, with no parameters.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("siwe/init")
internal data object SiweInitResource
