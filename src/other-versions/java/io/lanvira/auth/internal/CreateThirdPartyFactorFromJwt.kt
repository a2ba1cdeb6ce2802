package io.lanvira.auth.internal

// The end of the first commit's RealAuthRepository.4.kt, kept out of the build: an override that
// AuthRepository does not declare, using CreateFactorProviderJwtRequest, CreateFactorProviderJwtResponse,
// FactorProviderJwtResource, performRequest and bodyOrError, which exist nowhere. Nothing calls it.

    /**
     * Creates an authentication factor for a third-party provider using the provided request or JWT.
     *
     * @param createFactorProviderJwtRequest The request details for creating the factor provider.
     * @param authToken The authentication token to validate the request.
     * @return A [ApiResult] containing success with the created factor ID or an error if the operation fails.
     */
    override suspend fun createThirdPartyFactorFromJwt(
        createFactorProviderJwtRequest: CreateFactorProviderJwtRequest,
        authToken: String
    ): ApiResult<CreateFactorProviderJwtResponse> {
        return ktorWrapper.performRequest<CreateFactorProviderJwtResponse, FactorProviderJwtResource>(
            AuthType.Authorization(authToken)
        ) {
            FactorProviderJwtResource
        }.bodyOrError()
    }
