/*
 * Ktor Resources maps this parameterless object to the "passkeys/link" request path.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable @Resource("passkeys/link") internal data object PasskeyLinkResource
