/*
 * Restarts callback's timer each time a value is collected; the Unit value itself is ignored.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import kotlinx.coroutines.flow.FlowCollector

internal class JupyterTaskCallbackSetupFinalizationFlowListenerClosure1x1(private val callback: JupyterTaskCallback) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    callback.restartTimer()
  }
}
