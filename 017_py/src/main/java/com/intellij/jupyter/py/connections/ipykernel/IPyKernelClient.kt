/*
 * Configures a separate-process Jupyter kernel client with a fixed Python kernel spec, and exposes
 * the kernel's underlying OS process when the expected handler types launched it.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.kernel.SeparateProcessKernelRunnableHandler
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient

class IPyKernelClient : SeparateJupyterKernelClient() {
  override val kernelSpec: JupyterKernelSpec
    get() = pythonKernel

  /**
   * Null when the handler is absent or either cast fails; otherwise the OS process inside the
   * killable process handler.
   */
  val rawProcess: Process?
    get() = (kernelsProcessHandler as? SeparateProcessKernelRunnableHandler)?.process.let { it as? KillableColoredProcessHandler }?.process


  companion object {
    /**
     * One shared spec, so every client instance returns the same object.
     */
    private val pythonKernel = JupyterKernelBase("Python", "python", "python")
  }
}
