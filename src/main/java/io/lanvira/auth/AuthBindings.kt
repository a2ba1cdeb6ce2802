/*
 * Wires the authentication and multi-factor implementations to their interfaces for kotlin-inject.
 * Each `@Provides` function takes an implementation (as receiver or parameter) and returns it
 * upcast, so consumers ask for the interface while the generated component builds the
 * implementation. The abstract properties are entry points that the generated component implements
 * by resolving that graph. Providers marked `@KmpAppScope` yield one instance per scoped
 * component, while unmarked providers build a new instance each time they are injected.
 */
package io.lanvira.auth

import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.customAuth.RealLoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.email.RealLoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.MutableInternalAuthStateRepository
import io.lanvira.auth.internal.RealAuthRepository
import io.lanvira.auth.internal.RealInternalAuthManager
import io.lanvira.auth.internal.RealInternalAuthStateRepository
import io.lanvira.auth.jwt.DecodeJwt
import io.lanvira.auth.jwt.RealDecodeJwt
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.MfaPasskeys
import io.lanvira.auth.mfa.MfaPasskeysEnrollment
import io.lanvira.auth.mfa.MfaPasskeysVerification
import io.lanvira.auth.mfa.MfaSms
import io.lanvira.auth.mfa.MfaSmsEnrollment
import io.lanvira.auth.mfa.MfaSmsVerification
import io.lanvira.auth.mfa.MfaTotp
import io.lanvira.auth.mfa.MfaTotpEnrollment
import io.lanvira.auth.mfa.MfaTotpVerification
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.auth.mfa.RealMfaManager
import io.lanvira.auth.mfa.RealMfaPasskeys
import io.lanvira.auth.mfa.RealMfaPasskeysEnrollment
import io.lanvira.auth.mfa.RealMfaPasskeysVerification
import io.lanvira.auth.mfa.RealMfaSms
import io.lanvira.auth.mfa.RealMfaSmsEnrollment
import io.lanvira.auth.mfa.RealMfaSmsVerification
import io.lanvira.auth.mfa.RealMfaTotp
import io.lanvira.auth.mfa.RealMfaTotpEnrollment
import io.lanvira.auth.mfa.RealMfaTotpVerification
import io.lanvira.auth.mfa.RealLanviraMfa
import io.lanvira.auth.mfa.RealLanviraUserMfa
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.passkey.RealPasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.RealSmsMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.RealTotpMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.storage.RealMfaTokenRepository
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.passkey.RealLoginWithPasskey
import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.DataStoreBindings
import io.lanvira.auth.persistence.RealAuthSessionDataStore
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.InternalAuthSessionSerializer
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.RealInternalAuthSessionSerializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.auth.sms.RealLoginWithSms
import io.lanvira.di.KmpAppScope

import me.tatarka.inject.annotations.Provides

/**
 * Extending DataStoreBindings pulls its providers into any component that implements this
 * interface, so the data-store types are resolvable alongside the auth bindings.
 */
internal interface AuthBindings : DataStoreBindings {

    /**
     * The generated component implements each of these accessors, so callers outside the graph get
     * fully wired objects; this one resolves through the `RealLanviraAuth` binding below.
     */
    val lanviraAuth: LanviraAuth

    val lanviraMfa: LanviraMfa

    val mfaTokenRepository: MfaTokenRepository

    /**
     * Also backed by a scoped binding, so reading it here and injecting it elsewhere yields one
     * shared manager.
     */
    val internalAuthManager: InternalAuthManager

    /**
     * `MfaManager`'s binding carries no scope, so each read of this property may construct a new
     * `RealMfaManager`.
     */
    val mfaManager: MfaManager

    /**
     * The receiver is created by kotlin-inject from its own injectable constructor, and the body
     * just returns it as the interface. Every extension-style binding below works the same way.
     */
    @Provides
    fun RealLanviraAuth.bind(): LanviraAuth = this

    @Provides
    fun RealAuthRepository.bind(): AuthRepository = this

    @Provides
    fun RealLoginWithSms.bind(): LoginWithSms = this

    @Provides
    fun RealLoginWithEmail.bind(): LoginWithEmail = this

    @Provides
    fun RealLoginWithCustomAuth.bind(): LoginWithCustomAuth = this

    @Provides
    fun RealLoginWithSiwe.bind(): LoginWithSiwe = this

    @Provides
    fun RealLoginWithSiws.bind(): LoginWithSiws = this

    @Provides
    fun RealLoginWithOAuth.bind(): LoginWithOAuth = this

    @Provides
    fun RealLoginWithPasskey.bind(): LoginWithPasskey = this

    /**
     * Together with the next provider, this exposes `RealInternalAuthStateRepository` under both a
     * mutable and a read-only interface. Neither provider is scoped, so whether writers and
     * readers share state depends on how the implementation class itself is provided.
     */
    @Provides
    fun mutableInternalAuthStateRepository(real: RealInternalAuthStateRepository): MutableInternalAuthStateRepository = real

    @Provides
    fun authStateRepository(real: RealInternalAuthStateRepository): InternalAuthStateRepository = real

    /**
     * The parameter form is equivalent to the extension-receiver form: kotlin-inject supplies
     * `real` and the function returns it unchanged.
     */
    @Provides
    fun authRefreshService(real: RealAuthRefreshService): AuthRefreshService = real

    /**
     * Scoped so every dependent in the component gets the same manager instance rather than a new
     * one per injection point.
     */
    @Provides
    @KmpAppScope
    fun RealInternalAuthManager.bind(): InternalAuthManager = this

    @Provides
    fun RealAuthSessionResponseDeserializer.bind(): AuthSessionResponseDeserializer = this

    @Provides
    fun RealInternalAuthSessionSerializer.bind(): InternalAuthSessionSerializer = this

    @Provides
    fun RealMapRawAuthSessionResponseToAuthSessionResponse.bind(): MapRawAuthSessionResponseToAuthSessionResponse = this

    @Provides
    fun RealDecodeJwt.bind(): DecodeJwt = this

    @Provides
    fun RealLanviraUser.bind(): LanviraUser = this

    @Provides
    fun RealLanviraUserMfa.bind(): LanviraUserMfa = this

    @Provides
    fun RealLanviraMfa.bind(): LanviraMfa = this

    @Provides
    fun RealMfaTotp.bind(): MfaTotp = this

    @Provides
    fun RealMfaTotpEnrollment.bind(): MfaTotpEnrollment = this

    @Provides
    fun RealMfaTotpVerification.bind(): MfaTotpVerification = this

    @Provides
    fun RealMfaSms.bind(): MfaSms = this

    @Provides
    fun RealMfaSmsEnrollment.bind(): MfaSmsEnrollment = this

    @Provides
    fun RealMfaSmsVerification.bind(): MfaSmsVerification = this

    @Provides
    fun RealMfaPasskeys.bind(): MfaPasskeys = this

    @Provides
    fun RealMfaPasskeysEnrollment.bind(): MfaPasskeysEnrollment = this

    @Provides
    fun RealMfaPasskeysVerification.bind(): MfaPasskeysVerification = this

    @Provides
    fun RealSmsMfaRepository.bind(): SmsMfaRepository = this

    @Provides
    fun RealTotpMfaRepository.bind(): TotpMfaRepository = this

    @Provides
    fun RealPasskeyMfaRepository.bind(): PasskeyMfaRepository = this

    /**
     * Scoped, so stored MFA tokens live in a single instance shared by all injectors and by the
     * `mfaTokenRepository` accessor.
     */
    @Provides
    @KmpAppScope
    fun RealMfaTokenRepository.bind(): MfaTokenRepository = this

    @Provides
    fun RealMfaManager.bind(): MfaManager = this

    /**
     * Scoped, so all readers and writers of the persisted session go through one data-store
     * instance.
     */
    @Provides
    @KmpAppScope
    fun RealAuthSessionDataStore.bind(): AuthSessionDataStore = this
}
