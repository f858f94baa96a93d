/*
 * Application-level service that holds listeners added at runtime. Each listener stays in the list
 * until its disposable is disposed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer

@Service(Service.Level.APP)
internal class JupyterRuntimeListenerRegistry : Disposable.Default {
  val listeners: MutableList<JupyterRuntimeListener> = mutableListOf()

  fun registryListener(disposable: Disposable, listener: JupyterRuntimeListener) {
    listeners.add(listener)
    // Removal is tied to the caller's disposable, not to this service.
    Disposer.register(disposable) {
      listeners.remove(listener)
    }
  }
}
