package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.concurrency.ConcurrentCollectionFactory

abstract class UniqueGenerator<V, R> {
  protected val generated = ConcurrentCollectionFactory.createConcurrentSet<V>()

  abstract fun next(): V

  abstract fun V.asResult(): R

  fun generate(): R {
    // Keep drawing until a value not produced before comes up
    do {
      val nextItem = next()
      // The concurrent set makes the add the uniqueness check, so two threads never return the
      // same value.
      if (generated.add(nextItem)) {
        return nextItem.asResult()
      }
    } while (true)
  }
}
