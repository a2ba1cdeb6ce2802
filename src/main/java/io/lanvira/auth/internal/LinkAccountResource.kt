/*
 * Typed Ktor resource for "{loginTypeApiPath}/link", where the property supplies the first path
 * segment.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "{loginTypeApiPath}/link")
internal class LinkAccountResource(
    val loginTypeApiPath: String
)
