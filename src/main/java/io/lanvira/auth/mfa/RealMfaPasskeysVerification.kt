/*
 * Runs passkey-based MFA verification for a signed-in session. It asks the server for
 * authentication options, passes them as JSON to the passkey handler and decodes the assertion the
 * handler returns. It then sends that assertion back to the server for checking. Every step runs
 * inside ensureAuthenticated, whose session supplies the access token for both server calls. Any
 * failing step ends the flow early with a failed Result.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaPasskeysVerification(
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val passkeyHandler: PasskeyHandler,
    private val lanviraLogger: LanviraLogger,
) : MfaPasskeysVerification {
    @OptIn(ExperimentalSerializationApi::class)
    private val json =
        Json {
            // Leaves null option fields out of the encoded request instead of writing them as
            // explicit nulls.
            explicitNulls = false
            // Lets handler responses that carry fields PasskeyAuthenticationResponse does not
            // declare still decode.
            ignoreUnknownKeys = true
        }

    override suspend fun submit(relyingParty: String): Result<Unit> {
        lanviraLogger.info("Passkey MFA Verification: Starting verification")

        // The Result built by this block is what submit returns. Each return@ensureAuthenticated
        // exits only the lambda, handing a failure back through ensureAuthenticated.
        return internalAuthManager.ensureAuthenticated { session ->
            // Get authentication options from server
            lanviraLogger.debug("Passkey MFA Verification: Getting authentication options")
            val options = passkeyMfaRepository.initialize(relyingParty, session.accessToken).toResult().getOrElse { throwable ->
                lanviraLogger.error("Passkey MFA Verification: Failed to get authentication options - ${throwable.message}")
                return@ensureAuthenticated Result.failure(throwable)
            }

            // Prompt user for passkey credential
            lanviraLogger.debug("Passkey MFA Verification: Prompting for passkey credential")
            // The handler takes and returns plain JSON strings, so the typed options are
            // serialized here and the reply is decoded below.
            val requestJson = json.encodeToString(AuthenticationOptions.serializer(), options)
            val responseJson = passkeyHandler.getCredential(requestJson).getOrElse { error ->
                lanviraLogger.error("Passkey MFA Verification: Failed to retrieve passkey - ${error.message}")
                return@ensureAuthenticated Result.failure(error)
            }

            // Parse the passkey response from the handler
            val credential =
                try {
                    // Throwable is caught so malformed handler output becomes a failed Result
                    // instead of an exception escaping submit.
                    json.decodeFromString<PasskeyAuthenticationResponse>(responseJson)
                } catch (error: Throwable) {
                    lanviraLogger.error("Passkey MFA Verification: Failed to parse passkey response - ${error.message}")
                    return@ensureAuthenticated Result.failure(error)
                }

            // Verify with server
            lanviraLogger.debug("Passkey MFA Verification: Verifying credential with server")
            val verifyResponse = passkeyMfaRepository.verify(
                credential,
                relyingParty,
                session.accessToken,
            ).toResult().getOrElse { throwable ->
                lanviraLogger.error("Passkey MFA Verification: Failed - ${throwable.message}")
                // Only a failed server verification clears the stored MFA token. Failures in the
                // earlier steps leave it untouched.
                mfaTokenRepository.deleteMfaToken()
                return@ensureAuthenticated Result.failure(throwable)
            }

            lanviraLogger.info("Passkey MFA Verification: Verification successful")

            // Save MFA token
            lanviraLogger.internal("Passkey MFA Verification: Saving MFA token")
            // The token is stored only after the server has accepted the credential.
            mfaTokenRepository.saveMfaToken(verifyResponse.token)
            Result.success(Unit)
        }
    }
}
