package io.lanvira.network

/**
 * Outcome of an API call. Errors carry no value type, so an [Error] of one call can be returned
 * unchanged as the result of another.
 */
internal sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>

    sealed class Error : ApiResult<Nothing> {
        /** The device was confirmed offline, so no request was sent. */
        data object NoNetworkError : Error()

        data class HttpError(
            val code: Int,
            val data: LanviraHttpErrorResponse?,
            val error: Throwable,
            val message: String,
        ) : Error()

        data class GenericError(val exception: Throwable, val message: String) : Error()

        data class SerializationError(val throwable: Throwable, val errorMessage: String) : Error()
    }
}

/**
 * HTTP errors become [LanviraApiException] so callers can read the status and the error body; a
 * confirmed offline state becomes [NoNetworkException]; other errors fail with their own throwable.
 */
internal fun <T> ApiResult<T>.toResult(): Result<T> = when (this) {
    is ApiResult.Success -> Result.success(value)
    is ApiResult.Error.HttpError -> Result.failure(
        LanviraApiException(statusCode = code, responseBody = data, message = message, cause = error),
    )
    is ApiResult.Error.NoNetworkError -> Result.failure(NoNetworkException)
    is ApiResult.Error.GenericError -> Result.failure(exception)
    is ApiResult.Error.SerializationError -> Result.failure(throwable)
}

/**
 * Maps a successful value; errors pass through unchanged. A null mapping result is reported as a
 * [ApiResult.Error.SerializationError].
 */
internal inline fun <reified T, reified Q : Any> ApiResult<T>.map(transform: (T) -> Q?): ApiResult<Q> = when (this) {
    is ApiResult.Success -> {
        val mapped = transform(value)
        if (mapped != null) {
            ApiResult.Success(mapped)
        } else {
            val message = "Failed to map ${T::class.simpleName} to ${Q::class.simpleName}"
            ApiResult.Error.SerializationError(Throwable(message), message)
        }
    }
    is ApiResult.Error -> this
}
