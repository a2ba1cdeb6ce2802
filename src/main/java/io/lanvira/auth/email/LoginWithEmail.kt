package io.lanvira.auth.email

import io.lanvira.auth.LanviraUser

/**
 * sendCode has to be called before any of the code-based methods. The email is optional for
 * loginWithCode and linkWithCode but required for updateWithCode. Note that updateWithCode returns
 * Unit, while the login, link and unlink methods return the resulting LanviraUser.
 */
interface LoginWithEmail {

    /**
     * Sends a one-time password (OTP) code to the given email address.
     *
     * @param email The email address the user is attempting to login with.
     * @return The Result of sending the code.
     */
    suspend fun sendCode(email: String): Result<Unit>

    /**
     * Login with a one-time password code sent to the user's email address.
     * @param code The one-time password code sent to the user's email address.
     * @param email The email address the user is attempting to login with. Note: providing this value
     * is optional.
     * @return The Lanvira User in Result
     */
    suspend fun loginWithCode(code: String, email: String? = null): Result<LanviraUser>

    /**
     * Link with a one-time password code sent to the user's email address.
     * @param code The one-time password code sent to the user's email address.
     * @param email The email address the user is attempting to link with. Note: providing this value
     * is optional.
     * @return The Lanvira User in Result
     */
    suspend fun linkWithCode(code: String, email: String? = null): Result<LanviraUser>

    /**
     * Update the user's email address to [email], verified with a one-time password code.
     */
    suspend fun updateWithCode(code: String, email: String): Result<Unit>

    /**
     * Unlink the authenticated account from an email address.
     * @param email The email address to unlink.
     * @return The Result of LanviraUser
     */
    suspend fun unlink(email: String): Result<LanviraUser>
}
