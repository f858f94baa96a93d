package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.jupyter.connections.session.KernelStartupOptions
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Starts the kernel of a notebook in its own process. A factory returns null for a notebook whose
 * kernel it does not start, so that another factory can.
 */
interface KernelRunnableFactory {
  suspend fun startProcess(startupOptions: KernelStartupOptions): KernelRunnableHandler?

  companion object {
    private val EP_NAME: ExtensionPointName<KernelRunnableFactory> =
      ExtensionPointName.create("com.intellij.jupyter.execution.kernelRunnableFactory")

    /** Starts the kernel with the first registered factory that takes the notebook. */
    suspend fun startKernelProcess(startupOptions: KernelStartupOptions): KernelRunnableHandler {
      // Registration order decides which factory gets the notebook; the first non-null result
      // wins.
      for (factory in EP_NAME.extensionList) {
        factory.startProcess(startupOptions)?.let { return it }
      }
      // Throws IllegalStateException when no factory takes the notebook.
      error("No kernel factory for ${startupOptions.notebookPath}")
    }
  }
}
