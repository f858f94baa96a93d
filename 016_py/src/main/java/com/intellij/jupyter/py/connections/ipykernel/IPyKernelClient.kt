/*
 * Supplies a separate-process Jupyter kernel client whose kernel spec is always the same Python
 * kernel description, built once in the companion object.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient

internal class IPyKernelClient : SeparateJupyterKernelClient() {
  companion object {
    private val pythonKernel = JupyterKernelBase(jupyterName = "Python", "python", "python")
  }

  override val kernelSpec: JupyterKernelSpec get() = pythonKernel
}
