package io.lanvira.auth

import android.content.Context
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.oAuth.RealOAuthHandler
import io.lanvira.auth.oAuth.RealPKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.di.KmpAppScope
import io.lanvira.network.LanviraNetworkConfig
import io.lanvira.wallet.WalletBindings
import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

/**
 * The dependency graph of the SDK. Its constructor takes what only the app can supply; each
 * [KmpAppScope] type has one instance per component. Created by [Lanvira] with the generated
 * `LanviraAuthComponent::class.create(...)`.
 */
@KmpAppScope
@Component
internal abstract class LanviraAuthComponent(
    @get:Provides val context: Context,
    @get:Provides val networkConfig: LanviraNetworkConfig,
    @get:Provides val passkeyHandler: PasskeyHandler,
    @get:Provides val mfaConfig: MfaConfig?,
    @get:Provides val disableAutomaticMigration: Boolean,
) : AuthBindings, WalletBindings {

    @Provides
    fun RealPKCEHelper.bind(): PKCEHelper = this

    @Provides
    fun RealOAuthHandler.bind(): OAuthHandler = this
}
