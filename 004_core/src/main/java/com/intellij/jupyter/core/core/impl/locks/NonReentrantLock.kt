/*
 * A Lock built on a one-permit Semaphore, so a thread that already holds it blocks if it locks
 * again, and release is not tied to the owning thread. Conditions are not supported.
 */
package com.intellij.jupyter.core.core.impl.locks

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock

class NonReentrantLock @JvmOverloads constructor(fair: Boolean = true) : Lock {
  /**
   * Fair by default, so waiting threads get the permit in arrival order.
   */
  private val semaphore = Semaphore(1, fair)

  override fun lock() {
    // Waits through interrupts, unlike lockInterruptibly, which throws InterruptedException.
    semaphore.acquireUninterruptibly()
  }

  override fun lockInterruptibly() {
    semaphore.acquire()
  }

  override fun tryLock(): Boolean =
    semaphore.tryAcquire()

  override fun tryLock(time: Long, unit: TimeUnit): Boolean {
    return semaphore.tryAcquire(time, unit)
  }

  override fun unlock() {
    semaphore.release()
  }

  override fun newCondition(): Condition {
    throw UnsupportedOperationException("Conditions are not supported by NonReentrantLock")
  }
}
