/*
 * Stores a memory-usage snapshot on the virtual file when a notebook starts loading. The
 * fully-loaded closure later subtracts this snapshot to report memory used.
 */
package com.intellij.jupyter.core.fus

import com.intellij.openapi.vfs.VirtualFile

internal class JupyterFeatureCollectorManagerStartLoadNotebookClosure(
  private val originalVirtualFile: VirtualFile,
) : suspend () -> Unit {
  override suspend fun invoke() {
    val memoryUsage = JupyterFeatureCollectorManager.calculateMemoryUsage()
    originalVirtualFile.putUserData(JupyterFeatureCollectorManager.START_LOAD_NOTEBOOK_MEMORY_KEY, memoryUsage)
  }
}
