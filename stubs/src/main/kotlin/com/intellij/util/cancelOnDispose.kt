// Stand-in for the host's tie between a job and a disposable: the job is cancelled on disposal.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

fun Job.cancelOnDispose(disposable: Disposable): Job {
  val child = Disposable { cancel() }
  Disposer.register(disposable, child)
  invokeOnCompletion { Disposer.dispose(child) }
  return this
}
