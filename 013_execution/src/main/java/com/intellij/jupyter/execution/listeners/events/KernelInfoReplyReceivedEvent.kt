package com.intellij.jupyter.execution.listeners.events

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.execution.kernel.KernelRunnableHandler

/**
 * The kernel answered its first kernel_info_request with [reply]: it is up and serving.
 */
class KernelInfoReplyReceivedEvent(kernelsProcessHandler: KernelRunnableHandler, val reply: JupyterMessage) :
  KernelProcessEvent(kernelsProcessHandler)
