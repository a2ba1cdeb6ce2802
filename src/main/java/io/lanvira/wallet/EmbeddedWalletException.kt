package io.lanvira.wallet

/**
 * Raised when an embedded wallet operation does not reach its expected outcome.
 */
class EmbeddedWalletException(message: String) : Exception(message)
