/*
 * Declares Sign-In With Ethereum operations that produce a message, log in, link and unlink a
 * wallet address, each returning a Result. The same SiweMessageParams feed message generation and
 * the later login or link, so a caller passes the params it generated the message with. Four
 * deprecated members mirror the four current ones under older names.
 */
package io.lanvira.auth.siwe

import io.lanvira.auth.LanviraUser

interface LoginWithSiwe {
    /**
     * Builds the message text from the params; login and link take that text back with its
     * signature.
     */
    suspend fun generateMessage(params: SiweMessageParams): Result<String>

    /**
     * Metadata defaults to null, so callers may omit wallet client and connector details.
     */
    suspend fun login(message: String, signature: String, params: SiweMessageParams, metadata: WalletLoginMetadata? = null): Result<LanviraUser>

    suspend fun link(message: String, signature: String, params: SiweMessageParams, metadata: WalletLoginMetadata? = null): Result<LanviraUser>

    /**
     * Unlink needs only the wallet address, not a message or signature.
     */
    suspend fun unlink(address: String): Result<LanviraUser>

    /**
     * Deprecated members are only warnings, and their metadata parameter has no default, so
     * callers must pass it explicitly.
     */
    @Deprecated(
        message = "Use generateMessage() instead, which has identical functionality but simpler naming",
        replaceWith = ReplaceWith("generateMessage(params)")
    )
    suspend fun generateSiweMessage(params: SiweMessageParams): Result<String>

    @Deprecated(
        message = "Use login() instead, which has identical functionality but simpler naming",
        replaceWith = ReplaceWith("login(message, signature, params, metadata)")
    )
    suspend fun loginWithSiwe(message: String, signature: String, params: SiweMessageParams, metadata: WalletLoginMetadata?): Result<LanviraUser>

    @Deprecated(
        message = "Use link() instead, which has identical functionality but simpler naming",
        replaceWith = ReplaceWith("link(message, signature, params, metadata)")
    )
    suspend fun linkWithSiwe(message: String, signature: String, params: SiweMessageParams, metadata: WalletLoginMetadata?): Result<LanviraUser>

    @Deprecated(
        message = "Use unlink() instead, which has identical functionality but simpler naming",
        replaceWith = ReplaceWith("unlink(address)")
    )
    suspend fun unlinkWallet(address: String): Result<LanviraUser>
}
