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
}
