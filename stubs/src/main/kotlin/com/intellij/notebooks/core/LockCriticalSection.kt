// Stand-in for the host's critical section: a state that blocks run on, one at a time, under a lock.
package com.intellij.notebooks.core

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LockCriticalSection<T>(private val state: T) {
  private val lock = ReentrantLock()

  operator fun <R> invoke(block: T.() -> R): R = lock.withLock { state.block() }
}
