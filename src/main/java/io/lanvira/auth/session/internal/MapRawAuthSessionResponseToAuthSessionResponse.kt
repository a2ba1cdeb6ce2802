/*
 * Function-style contract, called as mapper(raw, loginMethod) through operator invoke, that turns
 * a RawAuthSessionResponse plus a caller-supplied LoginMethod into an AuthSessionResponse.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.RawAuthSessionResponse

internal interface MapRawAuthSessionResponseToAuthSessionResponse {
    operator fun invoke(
        rawAuthSessionResponse: RawAuthSessionResponse,
        loginMethod: LoginMethod,
    ): AuthSessionResponse
}
