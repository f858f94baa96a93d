// Stand-in for the host's application: services from plugin.xml, the event thread, read and write access.
package com.intellij.openapi.application

import com.intellij.ide.plugins.ComponentContainer
import com.intellij.openapi.Disposable
import java.awt.EventQueue
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

open class Application : ComponentContainer("application"), Disposable {
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationPool").apply { isDaemon = true } }
  private val lock = java.util.concurrent.locks.ReentrantReadWriteLock()

  /** Not the host's test mode, whatever the command line says: that mode passes the product-edition check. */
  val isUnitTestMode: Boolean get() = false
  val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()
  val isInternal: Boolean get() = false
  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()
  val isDisposed: Boolean get() = disposed

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState, expired: () -> Boolean) = EventQueue.invokeLater { if (!expired()) runnable.run() }
  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
  fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
  fun <T> executeOnPooledThread(callable: Callable<T>): Future<T> = pool.submit(callable)
  /** The event thread holds the right to write, so its reads take no read lock and a write may follow inside them. */
  fun <T> runReadAction(computable: () -> T): T =
    if (isDispatchThread) computable() else lock.readLock().run { lock(); try { computable() } finally { unlock() } }
  fun runReadAction(runnable: Runnable) = runReadAction<Unit> { runnable.run() }
  fun <T> runWriteAction(computable: () -> T): T = lock.writeLock().run { lock(); try { computable() } finally { unlock() } }
  fun runWriteAction(runnable: Runnable) = runWriteAction<Unit> { runnable.run() }
  fun <T> runWriteIntentReadAction(computable: () -> T): T = runReadAction(computable)
  /**
   * These checks do nothing in this stub; on the platform each reports an error when the calling
   * thread lacks that access.
   */
  fun assertIsDispatchThread() {}
  fun assertIsNonDispatchThread() {}
  fun assertReadAccessAllowed() {}
  fun assertWriteAccessAllowed() {}
  fun isReadAccessAllowed(): Boolean = true
  fun isWriteAccessAllowed(): Boolean = lock.isWriteLockedByCurrentThread
  val defaultModalityState: ModalityState get() = ModalityState.defaultModalityState()
}
