/*
 * Resumes a continuation, returning false instead of throwing when resumeWith raises
 * IllegalStateException.
 */
package com.intellij.jupyter.core.jupyter

import kotlin.coroutines.Continuation

@Suppress("EXPERIMENTAL_API_USAGE_ERROR")
fun <T> Continuation<T>.tryResumeWith(result: Result<T>) : Boolean = try {
  resumeWith(result)
  true
}
catch (ignored: IllegalStateException) {
  false
}
