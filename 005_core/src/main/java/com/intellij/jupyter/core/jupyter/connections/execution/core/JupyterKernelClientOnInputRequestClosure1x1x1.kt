package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import kotlinx.coroutines.CoroutineScope

import javax.swing.text.JTextComponent

// Sends the text entered by the user as the reply to the kernel's input request.
internal class JupyterKernelClientOnInputRequestClosure1x1x1(
  private val client: JupyterKernelClient,
  private val message: JupyterInputRequestMessage,
  private val textComponent: JTextComponent,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Reads the component text when the coroutine runs, so it sends the text current at that moment,
   * possibly empty, as the reply.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    client.sendResult(message, textComponent.text)
  }
}
