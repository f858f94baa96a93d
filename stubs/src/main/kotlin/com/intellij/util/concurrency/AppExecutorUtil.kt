// Stand-in for the host's application executors: one shared pool for scheduled work.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
  private val scheduled: ScheduledExecutorService =
    Executors.newScheduledThreadPool(2) { r -> Thread(r, "AppScheduledExecutor").apply { isDaemon = true } }

  @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled
  /**
   * Here the general executor is the same two-thread scheduled pool. The real one is a separate
   * application pool that is not capped at two threads.
   */
  @JvmStatic fun getAppExecutorService(): java.util.concurrent.ExecutorService = scheduled
  /** A pool of at most [maxThreads] daemon threads named [name]; tasks run in submission order when it is 1. */
  @JvmStatic fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): java.util.concurrent.ExecutorService =
    java.util.concurrent.ThreadPoolExecutor(maxThreads, maxThreads, 1, java.util.concurrent.TimeUnit.MINUTES, java.util.concurrent.LinkedBlockingQueue()) { r ->
      Thread(r, name).apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }
  /** A scheduled executor running at most [maxThreads] tasks at once. */
  @JvmStatic fun createBoundedScheduledExecutorService(name: String, maxThreads: Int): ScheduledExecutorService =
    Executors.newScheduledThreadPool(maxThreads) { r -> Thread(r, name).apply { isDaemon = true } }
}
