// Stand-in for the host's project service that handles dropped files; files no handler takes are opened in editor tabs.
package com.intellij.openapi.editor

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

class FileDropManager(private val project: Project) {
  fun openFilesInTab(editor: Editor?, files: Collection<File>) {
    for (file in files) {
      val virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file) ?: continue
      FileEditorManager.getInstance(project).openFile(virtualFile, true)
    }
  }

  /** Opens the dropped files in tabs; data that holds no file list is left alone. */
  fun scheduleDrop(transferable: java.awt.datatransfer.Transferable, editor: Editor?, point: java.awt.Point?) {
    if (!transferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) return
    val files = transferable.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor) as? List<*> ?: return
    openFilesInTab(editor, files.filterIsInstance<File>())
  }
}
