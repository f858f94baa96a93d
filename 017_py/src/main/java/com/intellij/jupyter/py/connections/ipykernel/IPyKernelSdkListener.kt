package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.execution.kernel.SeparateProcessKernelRunnableHandler
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PySdkListener

/**
 * Ends an ipykernel process when the Python SDK of its notebook's module changes, since the
 * process still runs the interpreter it was started with.
 */
internal class IPyKernelSdkListener(private val handler: SeparateProcessKernelRunnableHandler) : PySdkListener {
  override fun moduleSdkUpdated(module: Module, prevSdk: Sdk?, newSdk: Sdk?) {
    // An update that leaves the SDK the same keeps the running process.
    if (prevSdk == newSdk) return
    val options = handler.startupOptions
    // Only the module holding the notebook file matters; SDK changes in other modules are ignored.
    if (ModuleUtil.findModuleForFile(options.notebookVirtualFile.file, options.project) != module) return
    handler.process.destroyProcess()
  }
}
