package com.intellij.jupyter.execution.listeners

import com.intellij.jupyter.execution.listeners.events.NotebookKernelEvent
import java.util.EventListener

/**
 * Hears the events of a notebook's kernel.
 */
interface KernelListener : EventListener {
  /** The kernel has ended. */
  fun kernelTerminated(event: NotebookKernelEvent) {}
}
