/*
 * Translates between the API-shaped passkey models and the native ones, in both directions.
 * Registration and authentication options go from API to native form, while the registration and
 * authentication responses go from native to API form. Nested objects are rebuilt field by field
 * with the same values. Optional parts (authenticatorSelection, excludeCredentials,
 * allowCredentials) pass through `?.let` or `?.map`, so an absent input stays null rather than
 * becoming an empty object or list. In both response converters, extension results are read from
 * clientExtensionResults by the string keys "appid", "credProps" and "hmacCreateSecret". The
 * lowercase "appid" key feeds the appId field, so the key spelling and the field name differ on
 * purpose in the code.
 */
package io.lanvira.auth.passkey

/**
 * Converts API [ApiRegistrationOptions] to native [RegistrationOptions].
 */
internal fun ApiRegistrationOptions.toNative(): RegistrationOptions =
    RegistrationOptions(
        challenge = challenge,
        rp =
            RelyingPartyInfo(
                id = rp.id,
                name = rp.name,
            ),
        user =
            UserInfo(
                id = user.id,
                name = user.name,
                displayName = user.displayName,
            ),
        pubKeyCredParams = pubKeyCredParams.map { PubKeyCredParam(type = it.type, alg = it.alg) },
        timeout = timeout,
        authenticatorSelection =
            authenticatorSelection?.let { sel ->
                AuthenticatorSelection(
                    authenticatorAttachment = sel.authenticatorAttachment,
                    requireResidentKey = sel.requireResidentKey,
                    residentKey = sel.residentKey,
                    userVerification = sel.userVerification,
                )
            },
        excludeCredentials =
            excludeCredentials?.map {
                // Each excluded credential becomes a native descriptor with the same type, id and
                // transports. A null excludeCredentials yields null, while an empty list yields an
                // empty list, so the two cases stay distinct for the native side.
                CredentialDescriptor(
                    type = it.type,
                    id = it.id,
                    transports = it.transports,
                )
            },
        attestation = attestation,
    )

/**
 * Converts API [ApiAuthenticationOptions] to native [AuthenticationOptions].
 */
internal fun ApiAuthenticationOptions.toNative(): AuthenticationOptions =
    AuthenticationOptions(
        challenge = challenge,
        rpId = rpId,
        timeout = timeout,
        userVerification = userVerification,
        allowCredentials =
            allowCredentials?.map {
                // Builds descriptors the same way as for excludeCredentials. A change to
                // CredentialDescriptor's fields has to be made in both places. A null
                // allowCredentials stays null instead of becoming an empty list.
                CredentialDescriptor(
                    type = it.type,
                    id = it.id,
                    transports = it.transports,
                )
            },
    )

/**
 * Converts native [PasskeyRegistrationResponse] to API format [ApiPasskeyRegistrationResponse].
 */
internal fun PasskeyRegistrationResponse.toApiFormat(): ApiPasskeyRegistrationResponse =
    ApiPasskeyRegistrationResponse(
        type = type,
        id = id,
        rawId = rawId,
        response =
            ApiAuthenticatorAttestationResponse(
                clientDataJSON = response.clientDataJSON,
                attestationObject = response.attestationObject,
                transports = response.transports,
                publicKeyAlgorithm = response.publicKeyAlgorithm,
                publicKey = response.publicKey,
                authenticatorData = response.authenticatorData,
            ),
        authenticatorAttachment = authenticatorAttachment,
        clientExtensionResults =
            ApiClientExtensionResults(
                appId = clientExtensionResults["appid"],
                credProps = clientExtensionResults["credProps"],
                hmacCreateSecret = clientExtensionResults["hmacCreateSecret"],
            ),
    )

/**
 * Converts native [PasskeyAuthenticationResponse] to API format [ApiPasskeyAuthenticationResponse].
 */
internal fun PasskeyAuthenticationResponse.toApiFormat(): ApiPasskeyAuthenticationResponse =
    ApiPasskeyAuthenticationResponse(
        type = type,
        id = id,
        rawId = rawId,
        response =
            ApiAuthenticatorAssertionResponse(
                clientDataJSON = response.clientDataJSON,
                authenticatorData = response.authenticatorData,
                signature = response.signature,
                userHandle = response.userHandle,
            ),
        authenticatorAttachment = authenticatorAttachment,
        clientExtensionResults =
            ApiClientExtensionResults(
                appId = clientExtensionResults["appid"],
                credProps = clientExtensionResults["credProps"],
                hmacCreateSecret = clientExtensionResults["hmacCreateSecret"],
            ),
    )
