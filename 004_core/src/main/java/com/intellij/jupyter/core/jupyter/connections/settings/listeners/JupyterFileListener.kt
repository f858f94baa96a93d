/*
 * Keeps stored Jupyter connection settings in step with file operations. After each bulk VFS
 * batch, events on files with the Jupyter extension are examined. A copy hands the source
 * notebook's stored config to the new file, and a delete drops the stored config.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.listeners

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

class JupyterFileListener(
  val project: Project
) : BulkFileListener {

  override fun after(events: MutableList<out VFileEvent>) {
    for (event in events) {
      processEvent(event)
    }
  }

  private fun processEvent(
    event: VFileEvent,
  ){
    // Events whose file is null or has another extension stop here, before the settings manager is
    // looked up.
    if (event.file?.extension != JupyterFileType.defaultExtension) return
    val settingsManager = JupyterConnectionSettingsManager.getInstance()

    when (event) {
      is VFileCopyEvent -> {
        // Settings are carried over only when the source is a backed notebook with a stored config
        // and the created file can be found; if any of these is missing, processing ends silently.
        val virtualFile = BackedNotebookVirtualFile.takeIfBacked(event.file) ?: return
        val config = settingsManager.getConfigForVirtualFile(virtualFile, project) ?: return
        val copiedFile = event.findCreatedFile() ?: return
        settingsManager.setConfigForFile(copiedFile, config)
      }
      is VFileDeleteEvent -> {
        settingsManager.removeConfigForFile(event.file)
      }
    }
  }
}
