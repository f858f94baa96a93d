package com.intellij.jupyter.execution.listeners.events

import com.intellij.jupyter.execution.kernel.KernelRunnableHandler

/**
 * An event of a kernel that runs in its own process.
 */
open class KernelProcessEvent(kernelsProcessHandler: KernelRunnableHandler) : NotebookKernelEvent(kernelsProcessHandler)
