/*
 * Two coroutine helpers. The first resumes a continuation and reports a double resume as false
 * instead of throwing. The second builds a Disposable that owns a new child coroutine scope, and
 * cancels that scope when the Disposable is disposed or when building it fails.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlin.coroutines.Continuation

/**
 * Resumes this [Continuation], swallowing the [IllegalStateException] thrown when it has already been resumed.
 * @return false if [Continuation] has not resumed correctly.
 */
fun <T> Continuation<T>.tryResumeWith(result: Any): Boolean {
  return try {
    // This is an unchecked cast, so the caller must pass a Result. Only IllegalStateException is
    // caught, so a value of any other type still throws here.
    val resultAsT = result as Result<T>
    resumeWith(resultAsT)
    true
  }
  catch (_: IllegalStateException) {
    false
  }
}

@OptIn(ExperimentalCoroutinesApi::class)
fun <T : Disposable> CoroutineScope.withChildScope(childScopeName: String, factory: (CoroutineScope) -> T): T {
  val myChildScope = childScope(childScopeName, Dispatchers.Default, true)
  try {
    val result = factory(myChildScope)
    result.whenDisposed { myChildScope.cancel() }
    return result
  }
  catch (t: Throwable) {
    // If the factory throws, no Disposable exists to cancel the scope later, so it is cancelled
    // here before the error is rethrown.
    myChildScope.cancel()
    throw t
  }
}
