/*
 * Forwards MFA configuration and the resumption of blocked actions to an MfaManager, which is
 * created lazily on first use.
 */
package io.lanvira.auth.mfa

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLanviraMfa(
    private val lazyMfaManager: Lazy<MfaManager>,
) : LanviraMfa {
    override fun setConfig(config: MfaConfig?) {
        lazyMfaManager.value.setConfig(config)
    }

    override fun resumeBlockedActions(mfaError: Throwable?) {
        lazyMfaManager.value.resumeBlockedActions(mfaError)
    }
}
