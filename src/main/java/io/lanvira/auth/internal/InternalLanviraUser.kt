/*
 * Holds a user's linked accounts and MFA methods, and derives wallet, email and phone lookups from
 * those accounts.
 */
package io.lanvira.auth.internal

data class InternalLanviraUser(
    val id: String,
    val linkedAccounts: List<InternalLinkedAccount>,
    val mfaMethods: List<InternalMfaMethod>
) {
    fun hasEmbeddedWallet(): Boolean = linkedAccounts.firstOrNull { it.isEmbeddedWallet } != null

    /**
     * The first email account in list order wins, and the value is null when none is linked.
     */
    val emailAddress: String?
        get() = linkedAccounts.filterIsInstance<InternalLinkedAccount.EmailAccount>().firstOrNull()?.emailAddress

    val phoneNumber: String?
        get() = linkedAccounts.filterIsInstance<InternalLinkedAccount.PhoneAccount>().firstOrNull()?.phoneNumber
}
