/*
 * Reports how long a notebook took to load, both from load start and from the moment its editor
 * loaded. Five seconds later it reports memory growth against the snapshot that the start-load
 * closure stored on the file.
 */
package com.intellij.jupyter.core.fus

import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.delay

internal class JupyterFeatureCollectorManagerNotebookFullyLoadedClosure(
  private val currentTimeMillis: Long,
  private val startTime: Long,
  private val editorLoadedTime: Long,
  private val originalVirtualFile: VirtualFile,
) : suspend () -> Unit {
  override suspend fun invoke() {
    JupyterFeaturesCollector.notebookLoadedTime(currentTimeMillis - startTime, currentTimeMillis - editorLoadedTime)
    delay(5000)
    // Nothing is reported if no start snapshot was stored; a drop is clamped to 0, so 300 before
    // and 250 after reports 0.
    originalVirtualFile.getUserData(JupyterFeatureCollectorManager.START_LOAD_NOTEBOOK_MEMORY_KEY)?.let { prevMemoryUsage ->
      JupyterFeatureCollectorManager.calculateMemoryUsage().let { currentMemoryUsage ->
        val useMemory = (currentMemoryUsage - prevMemoryUsage).coerceAtLeast(0L)
        JupyterFeaturesCollector.notebookLoadedMemory(useMemory)
      }
    }
  }
}
