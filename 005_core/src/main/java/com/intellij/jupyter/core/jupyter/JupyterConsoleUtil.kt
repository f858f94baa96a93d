/*
 * Decides whether an editor or file is a Jupyter console only by checking whether the file name
 * starts with a fixed prefix.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

object JupyterConsoleUtil {
  const val JUPYTER_CONSOLE_FILE_NAME_PREFIX: String = "PycharmJupyterConsole"

  fun isJupyterConsoleView(editor: Editor): Boolean {
    // Editors whose document has no backing file count as not a console.
    return FileDocumentManager.getInstance().getFile(editor.document)?.let { isJupyterConsoleView(it) } ?: false
  }

  fun isJupyterConsoleView(virtualFile: VirtualFile): Boolean {
    return virtualFile.name.startsWith(JUPYTER_CONSOLE_FILE_NAME_PREFIX)
  }
}
