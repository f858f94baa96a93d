/*
 * Base callback with every handler empty, the ANY channel and a no-op finalizeCallback. Subclasses
 * override only what they need: the notification and waiter callbacks narrow channel to SHELL and
 * handle onExecuteReply. INSTANCE offers one shared do-nothing callback.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage

open class JupyterExecutionCallbackAdapter : JupyterExecutionCallback {

  /**
   * Subclasses replace this; both shown subclasses use SHELL.
   */
  override val channel = JupyterMessageChannel.ANY
  /**
   * Empty by default, so calling it before an owner assigns a hook does nothing.
   */
  override var finalizeCallback: () -> Unit = { }

  override fun onStatus(message: JupyterStatusMessage) {
  }

  override fun onExecuteInput(message: JupyterMessage) {
  }

  override fun onUpdateOutput(message: JupyterMessage) {
  }

  override fun onExecuteReply(message: JupyterMessage) {
  }

  override fun onDisplayData(message: JupyterMessage) {
  }

  override fun onClearOutput(message: JupyterMessage) {
  }

  override fun onInputRequest(message: JupyterInputRequestMessage) {
  }

  override fun onInspectReply(message: JupyterMessage) {
  }

  override fun onCompleteReply(message: JupyterMessage) {
  }

  override fun onCommInfoReply(message: JupyterMessage) {
  }

  override fun onDebugRequest(message: JupyterMessage) {
  }

  override fun onDebugReply(message: JupyterMessage) {
  }

  override fun onDebugEvent(message: JupyterMessage) {
  }

  /**
   * Empty here; the waiter override completes its deferred and then calls this.
   */
  override fun expire() {
  }

  override fun onKernelInfoReply(message: JupyterMessage) {

  }

  companion object {
    /**
     * One object shared by all users, and finalizeCallback is a var, so assigning it here affects
     * every holder of INSTANCE.
     */
    val INSTANCE = JupyterExecutionCallbackAdapter()
  }
}
