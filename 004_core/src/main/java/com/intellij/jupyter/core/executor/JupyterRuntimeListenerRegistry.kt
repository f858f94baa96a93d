/*
 * Application-wide registry of execution listeners whose lifetime follows the Disposable given
 * when each one is registered.
 */
package com.intellij.jupyter.core.executor

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer

@Service(Service.Level.APP)
internal class JupyterRuntimeListenerRegistry : Disposable.Default {
  private val listeners = mutableListOf<JupyterExecutionListener>()

  /**
   * Returns the live backing list, so later registrations and removals show through it.
   */
  fun getListeners(): List<JupyterExecutionListener> = listeners

  fun registryListener(disposable: Disposable, listener: JupyterExecutionListener) {
    listeners.add(listener)
    // Removes one occurrence when disposed; registering the same listener twice needs both
    // disposables disposed.
    Disposer.register(disposable) { listeners.remove(listener) }
  }
}
