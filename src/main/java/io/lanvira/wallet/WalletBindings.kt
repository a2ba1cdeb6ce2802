/*
 * Binds the wallet interfaces to their Real implementations with kotlin-inject providers that each
 * return their receiver. A request for an interface therefore gets whatever instance the component
 * builds for the implementing class. Whether that instance is shared is decided by the scope
 * annotation on the class, not here.
 */
package io.lanvira.wallet

import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletFactory
import io.lanvira.wallet.ethereum.RealEmbeddedEthereumWalletFactory
import io.lanvira.wallet.migration.RealWalletMigration
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.solana.EmbeddedSolanaWalletFactory
import io.lanvira.wallet.solana.RealEmbeddedSolanaWalletFactory
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.webview.RealUserSigner
import io.lanvira.wallet.webview.RealWebViewHandler
import io.lanvira.wallet.webview.UserSigner
import io.lanvira.wallet.webview.WebViewHandler
import me.tatarka.inject.annotations.Provides

/**
 * Binds each wallet interface to its implementation. Scoped implementations carry their scope
 * on the class, so these providers stay unscoped.
 */
internal interface WalletBindings {

    @Provides
    fun RealEmbeddedWalletManager.bind(): EmbeddedWalletManager = this

    @Provides
    fun RealEmbeddedEthereumWalletFactory.bind(): EmbeddedEthereumWalletFactory = this

    @Provides
    fun RealEmbeddedSolanaWalletFactory.bind(): EmbeddedSolanaWalletFactory = this

    @Provides
    fun RealWalletMigration.bind(): WalletMigration = this

    @Provides
    fun RealJsonCanonicalizer.bind(): JsonCanonicalizer = this

    /**
     * RealUserSigner is app-scoped, so every injected UserSigner is that one instance and its
     * cached authorization key is shared.
     */
    @Provides
    fun RealUserSigner.bind(): UserSigner = this

    @Provides
    fun RealWebViewHandler.bind(): WebViewHandler = this
}
