/*
 * Writes a whole InternalAuthSession to a string, while reading a string back yields only
 * InternalAuthSessionTokens or null, so the two calls are not inverses.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.persistence.InternalAuthSessionTokens

internal interface InternalAuthSessionSerializer {
    fun serialize(internalAuthSession: InternalAuthSession): String

    fun deserializeOrNull(json: String): InternalAuthSessionTokens?
}
