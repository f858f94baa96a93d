package com.intellij.jupyter.execution.listeners.events

import com.intellij.jupyter.execution.kernel.KernelRunnableHandler

/**
 * An event of the kernel that [kernelsProcessHandler] runs.
 */
open class NotebookKernelEvent(val kernelsProcessHandler: KernelRunnableHandler)
