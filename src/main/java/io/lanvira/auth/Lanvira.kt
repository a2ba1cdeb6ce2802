package io.lanvira.auth

import android.content.Context
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.network.LanviraNetworkConfig

/**
 * Settings of the SDK.
 *
 * @property apiBaseUrl Base URL of the Lanvira API; request paths are resolved against it.
 * @property appId Id of the app at Lanvira, sent with every request.
 * @property disableAutomaticMigration When true, embedded wallets are not migrated automatically
 *   after each session update (login, refresh, restore).
 * @property mfaConfig Listener and timeout for MFA prompts; it can also be set later through
 *   [LanviraMfa.setConfig].
 */
data class LanviraConfig(
    val apiBaseUrl: String,
    val appId: String,
    val disableAutomaticMigration: Boolean = false,
    val mfaConfig: MfaConfig? = null,
)

/**
 * Entry point of the SDK. An app creates one instance, usually in `Application.onCreate`, and
 * keeps it for the life of the process:
 *
 * ```
 * val lanvira = Lanvira(context, LanviraConfig(apiBaseUrl = "...", appId = "..."), passkeyHandler)
 * lanvira.auth.email.sendCode("user@example.com")
 * ```
 *
 * Only one instance may exist per process, since each opens the persisted session store.
 *
 * @param context Any Context; its application Context is kept.
 * @param passkeyHandler Creates and reads passkeys, e.g. through Credential Manager.
 */
class Lanvira(
    context: Context,
    config: LanviraConfig,
    passkeyHandler: PasskeyHandler,
) {
    private val component = LanviraAuthComponent::class.create(
        context.applicationContext,
        LanviraNetworkConfig(apiBaseUrl = config.apiBaseUrl, appId = config.appId),
        passkeyHandler,
        config.mfaConfig,
        config.disableAutomaticMigration,
    )

    /** Login, logout, session state and the current user. */
    val auth: LanviraAuth = component.lanviraAuth

    /** MFA configuration and the resumption of actions blocked on MFA. */
    val mfa: LanviraMfa = component.lanviraMfa
}
