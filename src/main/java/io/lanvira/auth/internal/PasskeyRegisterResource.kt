/*
 * Ktor type-safe resource for passkeys/register; a parameterless data object, so requests carry no
 * query values.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable @Resource("passkeys/register") internal data object PasskeyRegisterResource
