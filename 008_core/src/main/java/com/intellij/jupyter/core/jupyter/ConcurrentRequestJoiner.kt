/*
 * Merges concurrent suspend calls by key: the first caller runs the action, and later callers with
 * the same key await that run's result.
 */
package com.intellij.jupyter.core.jupyter

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.completeWith

class ConcurrentRequestJoiner<K, V> {
  private val concurrentRequests = ConcurrentHashMap<K, Deferred<V>>()

  suspend operator fun invoke(
    groupingKey: K,
    action: suspend () -> V,
  ): V {
    val newDeferred = CompletableDeferred<V>()
    val alreadyRunning = concurrentRequests.putIfAbsent(groupingKey, newDeferred)

    if (alreadyRunning != null) {
      return alreadyRunning.await()
    }

    val result = runCatching { action() }

    newDeferred.completeWith(result)
    // Removing the entry after completion lets a later call start a fresh run; on failure every
    // waiter gets the same exception.
    concurrentRequests.remove(groupingKey)

    return result.getOrThrow()
  }
}
