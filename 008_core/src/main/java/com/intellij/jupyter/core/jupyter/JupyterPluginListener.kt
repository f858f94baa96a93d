/*
 * Reopens files after the plugin whose id is intellij.jupyter is loaded dynamically: each project
 * and file pair held in JupyterCorePluginListener.filesToRestore is reloaded from disk and opened
 * again in that project's editor.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.notebooks.jupyter.core.jupyter.JupyterCorePluginListener
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager

class JupyterPluginListener : DynamicPluginListener {
  override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
    if (pluginDescriptor.pluginId.idString != "intellij.jupyter") {
      return
    }

    // Work is deferred to the UI thread, where editors are opened. The finally block empties the
    // shared list even when a reload or an open throws.
    invokeLater {
      try {
        for ((project, file) in JupyterCorePluginListener.filesToRestore) {
          FileDocumentManager.getInstance().reloadFiles(file)
          val fileEditorManager = FileEditorManager.getInstance(project)
          fileEditorManager.openFile(file)
        }
      } finally {
        JupyterCorePluginListener.filesToRestore.clear()
      }
    }
  }
}
