/*
 * Small coroutine helpers: one resumes a continuation without throwing when it has already been
 * resumed, the other ties a supervisor child scope's lifetime to the Disposable built inside it.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.platform.util.coroutines.childScope
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

fun <T> Continuation<T>.tryResumeWith(result: Result<T>): Boolean {
  return try {
    resumeWith(result)
    true
  }
  catch (e: IllegalStateException) {
    false
  }
}

fun <T : Disposable> CoroutineScope.withChildScope(childScopeName: String, factory: CoroutineScope.() -> T): T {
  val myChildScope = childScope(childScopeName, Dispatchers.Default, supervisor = true)
  try {
    val createResult = myChildScope.factory()
    createResult.whenDisposed {
      myChildScope.cancel()
    }
    return createResult
  }
  catch (t: Throwable) {
    // If the factory fails, the scope is cancelled here because no Disposable exists yet to cancel
    // it later.
    myChildScope.cancel()
    throw t
  }
}
