// Stand-in for the host Python plug-in's result of an operation: a value or an error.
package com.jetbrains.python

sealed class Result<out S, out E> {
  data class Success<out S>(val result: S) : Result<S, Nothing>()
  data class Failure<out E>(val error: E) : Result<Nothing, E>()

  inline fun <T> mapSuccess(transform: (S) -> T): Result<T, E> = when (this) {
    is Success -> Success(transform(result))
    is Failure -> this
  }

  inline fun onFailure(action: (E) -> Unit): Result<S, E> {
    if (this is Failure) action(error)
    return this
  }

  inline fun getOr(onFailure: (Failure<@UnsafeVariance E>) -> @UnsafeVariance S): S = when (this) {
    is Success -> result
    is Failure -> onFailure(this)
  }
}
