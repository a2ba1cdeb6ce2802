/*
 * Two immutable variants for replacing an email or a phone number, each carrying the old value,
 * the new value and a code.
 */
package io.lanvira.auth

sealed interface UpdateAccountType {

    data class Email(
        val oldEmail: String,
        val newEmail: String,
        val code: String
    ): UpdateAccountType

    data class Sms(
        val oldPhoneNumber: String,
        val newPhoneNumber: String,
        val code: String
    ): UpdateAccountType
}
