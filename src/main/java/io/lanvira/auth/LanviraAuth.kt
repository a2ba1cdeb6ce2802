/*
 * Declares the authentication entry point: readiness, the current user, an AuthState flow, one
 * login handler per sign-in method, and suspend calls for session refresh, logout and running work
 * that needs an authenticated session.
 */
package io.lanvira.auth

import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms

import kotlinx.coroutines.flow.StateFlow

interface LanviraAuth {
  val isReady: Boolean
  val user: LanviraUser?
  val authStateUpdates: StateFlow<AuthState>
  val sms: LoginWithSms
  val email: LoginWithEmail
  val customAuth: LoginWithCustomAuth
  val siwe: LoginWithSiwe
  val siws: LoginWithSiws
  val oAuth: LoginWithOAuth
  val passkey: LoginWithPasskey
  suspend fun getAuthState(): AuthState
  suspend fun onNetworkRestored()
  suspend fun hasPersistedAuthCredentials(): Boolean
  suspend fun logout()
  suspend fun awaitInitializationComplete()
  /**
   * Success may still hold a null session, since the Result wraps a nullable type.
   */
  suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession?>
  /**
   * Generic over T, so the callback's Result type comes back to the caller as is.
   */
  suspend fun <T> ensureAuthenticated(onAuthenticated: suspend (InternalAuthSession?) -> Result<T>): Result<T>
}
