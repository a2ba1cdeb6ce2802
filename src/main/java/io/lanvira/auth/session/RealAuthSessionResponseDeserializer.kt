/*
 * Turns JSON text into session, refresh-user and user response objects through one shared Json
 * configuration. That configuration maps polymorphic linked accounts and MFA methods to concrete
 * subclasses by their "type" field. Unregistered type values fall back to unknown-account or
 * unknown-method types instead of failing. Unknown keys are ignored.
 */
package io.lanvira.auth.session

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthSessionResponseDeserializer : AuthSessionResponseDeserializer {
    /**
     * Built once per instance and shared by all three decode methods. Because explicitNulls is
     * false, a nullable field with no default, such as token in RawAuthSessionResponse, decodes to
     * null when its key is absent.
     */
    private val authSessionSerializer = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
        explicitNulls = false
        serializersModule = SerializersModule {
            // A linked account object is decoded by the subclass whose serial name matches its
            // "type" value.
            polymorphic(LinkedAccountResponse::class) {
                subclass(LinkedAccountResponse.WalletAccount::class, LinkedAccountResponse.WalletAccount.serializer())
                subclass(LinkedAccountResponse.CustomAuth::class, LinkedAccountResponse.CustomAuth.serializer())
                subclass(
                    LinkedAccountResponse.PhoneNumberAccount::class,
                    LinkedAccountResponse.PhoneNumberAccount.serializer(),
                )
                subclass(
                    LinkedAccountResponse.EmailAddressAccount::class,
                    LinkedAccountResponse.EmailAddressAccount.serializer(),
                )
                subclass(
                    LinkedAccountResponse.GoogleOAuthAccount::class,
                    LinkedAccountResponse.GoogleOAuthAccount.serializer(),
                )
                subclass(
                    LinkedAccountResponse.TwitterOAuthAccount::class,
                    LinkedAccountResponse.TwitterOAuthAccount.serializer(),
                )
                subclass(
                    LinkedAccountResponse.DiscordOAuthAccount::class,
                    LinkedAccountResponse.DiscordOAuthAccount.serializer(),
                )
                subclass(
                    LinkedAccountResponse.PasskeyAccount::class,
                    LinkedAccountResponse.PasskeyAccount.serializer(),
                )

                // Catchall for other linked accounts
                defaultDeserializer { LinkedAccountResponse.UnknownAccount.serializer() }
            }

            // MFA method objects follow the same "type" lookup, with three registered subclasses.
            polymorphic(MfaMethodResponse::class) {
                subclass(MfaMethodResponse.Sms::class, MfaMethodResponse.Sms.serializer())
                subclass(MfaMethodResponse.Totp::class, MfaMethodResponse.Totp.serializer())
                subclass(MfaMethodResponse.Passkey::class, MfaMethodResponse.Passkey.serializer())

                // Catchall for other MFA methods
                defaultDeserializer { MfaMethodResponse.UnknownMfaMethod.serializer() }
            }
        }
        // Both hierarchies read this key, so each polymorphic JSON object must carry its subtype
        // in "type".
        classDiscriminator = "type"
    }

    /**
     * Throws a SerializationException if the text is not valid JSON or if user or
     * session_update_action is missing.
     */
    override fun deserialize(jsonResponse: String): RawAuthSessionResponse =
        authSessionSerializer.decodeFromString(RawAuthSessionResponse.serializer(), jsonResponse)

    /**
     * Uses the same polymorphic rules, so nested accounts and MFA methods resolve as in
     * deserialize.
     */
    override fun deserializeUser(jsonResponse: String): RefreshUserResponse =
        authSessionSerializer.decodeFromString(RefreshUserResponse.serializer(), jsonResponse)

    /**
     * Decodes a bare user object, without the session wrapper.
     */
    override fun deserializeRawUser(jsonResponse: String): LanviraUserResponse =
        authSessionSerializer.decodeFromString(LanviraUserResponse.serializer(), jsonResponse)
}
