package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

object JupyterConsoleUtil {
  val JUPYTER_CONSOLE_KEY: Key<Boolean> = Key<Boolean>("JUPYTER_CONSOLE_KEY")

  fun isNotebookViewerMode(editor: Editor): Boolean {
    // Checks both the file behind the document and the editor's own file, since the key may sit on
    // either; the editor's own file is only checked for editors that are EditorImpl.
    return FileDocumentManager.getInstance().getFile(editor.document)?.getUserData(JUPYTER_CONSOLE_KEY) == true ||
           (editor as? EditorImpl)?.virtualFile?.getUserData(JUPYTER_CONSOLE_KEY) == true
  }

  const val JUPYTER_CONSOLE_FILE_NAME_PREFIX: String = "PycharmJupyterConsole"

  fun isJupyterConsoleView(virtualFile: VirtualFile): Boolean {
    // Detection is by file name prefix only, so any file named with this prefix counts as a
    // console.
    return virtualFile.name.startsWith(JUPYTER_CONSOLE_FILE_NAME_PREFIX)
  }

  fun isNotebookViewerMode(virtualFile: VirtualFile): Boolean {
    return virtualFile.getUserData(JUPYTER_CONSOLE_KEY) == true
  }
}
