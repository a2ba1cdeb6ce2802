/*
 * Ktor type-safe resource for passkeys/authenticate/init; a parameterless data object, so requests
 * carry no query values.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable @Resource("passkeys/authenticate/init") internal data object PasskeyAuthenticateInitResource
