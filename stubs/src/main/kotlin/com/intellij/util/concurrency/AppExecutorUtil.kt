// Stand-in for the host's application executors: one shared pool for scheduled work.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
  private val scheduled: ScheduledExecutorService =
    Executors.newScheduledThreadPool(2) { r -> Thread(r, "AppScheduledExecutor").apply { isDaemon = true } }

  @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled
  @JvmStatic fun getAppExecutorService(): java.util.concurrent.ExecutorService = scheduled
}
