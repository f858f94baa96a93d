// Stand-in for the host's child coroutine scope: a named scope whose job is a child of the parent's.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope {
  val parentJob = coroutineContext[Job]
  val job = if (supervisor) SupervisorJob(parentJob) else Job(parentJob)
  return CoroutineScope(coroutineContext + context + job + CoroutineName(name))
}
