package io.lanvira.auth

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Resource for the SIWE initialization endpoint.
 *
 * Used with Ktor's type-safe Resources plugin.
 */
@Serializable
@Resource("siwe/init")
internal data object SiweInitResource
