/*
 * Ktor resource whose unlinkAccountApiPath value fills the path segment placed before unlink.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("{unlinkAccountApiPath}/unlink")
internal class UnlinkAccountResource(val unlinkAccountApiPath: String)
