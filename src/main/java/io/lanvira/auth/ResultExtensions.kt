/*
 * Chains Result steps: transform runs only on success, and failures pass through unchanged.
 */
package io.lanvira.auth

inline fun <T, R> Result<T>.flatMap(transform: (T) -> Result<R>): Result<R> = fold(
  onSuccess = transform,
  onFailure = { Result.failure(it) }
)
