/*
 * Ktor type-safe resource whose path puts the given prefix before /update.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("{updateAccountApiPath}/update")
internal class UpdateAccountResource(val updateAccountApiPath: String)
