/*
 * Keeps per-file connection settings in step with changes to notebook files. After each batch of
 * file-system events, only files with the Jupyter extension are handled. A copy gives the new file
 * its source's config, and a delete drops the stored config; other event kinds are ignored.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.listeners

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

class JupyterFileListener(val project: Project) : BulkFileListener {
  override fun after(events: List<VFileEvent>) {
    events.forEach { this.processEvent(it) }
  }

  private fun processEvent(event: VFileEvent) {
    // A null file has a null extension, so such events are skipped here too.
    if (event.file?.extension != JupyterFileType.defaultExtension) return
    val settingsManager = JupyterConnectionSettingsManager.getInstance()

    when (event) {
      is VFileCopyEvent -> {
        // The copy inherits the connection config of its source file
        val config = settingsManager.getConfigForVirtualFile(event.file, project) ?: return
        // If the copied file can't be found, nothing is recorded for it.
        val newFile = event.findCreatedFile() ?: return
        settingsManager.setConfigForFile(newFile, config)
      }
      is VFileDeleteEvent -> {
        settingsManager.removeConfigForFile(event.file)
      }
    }
  }
}
