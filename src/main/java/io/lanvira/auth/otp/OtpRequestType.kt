/*
 * Sealed type whose only two cases wrap an email or phone string as inline value classes.
 */
package io.lanvira.auth.otp

sealed interface OtpRequestType {
    @JvmInline
    value class Email(val email: String) : OtpRequestType

    @JvmInline
    value class Phone(val phone: String) : OtpRequestType
}
