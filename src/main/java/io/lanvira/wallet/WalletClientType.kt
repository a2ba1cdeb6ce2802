package io.lanvira.wallet

/**
 * The client a wallet was used through, as sent with a SIWE or SIWS login or link.
 *
 * [toString] returns the wire id, which is what the auth requests send.
 */
enum class WalletClientType(private val id: String) {
    /**
     * A Lanvira embedded wallet.
     */
    Lanvira("lanvira"),
    ;

    override fun toString(): String = id
}
