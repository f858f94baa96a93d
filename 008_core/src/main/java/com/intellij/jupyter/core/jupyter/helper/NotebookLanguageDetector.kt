/*
 * Determines a notebook's language from a virtual file, a backed notebook file, a data context or
 * an editor. The data-context and editor forms resolve a file and delegate, and the backed-file
 * form uses an already loaded notebook before falling back to its underlying file, which ends in
 * getNotebookLanguage.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.EDT

object NotebookLanguageDetector {

  /** Heavy: for non-cached lang may generate [JupyterNotebook] file, which is quite long operation for big files */
  fun detectLanguage(virtualFile: VirtualFile?): Language? {
    // Only files whose extension equals the Jupyter default extension are inspected; any other
    // file, or null, gives null.
    return if (virtualFile != null && virtualFile.extension == JupyterFileType.defaultExtension) {
      /** Avoids reading the notebook in EDT */
      val cachedOnly = EDT.isCurrentThreadEdt()
      // On the EDT only stored languages are consulted, so an uncached notebook yields null there.
      virtualFile.getNotebookLanguage(cachedOnly)
    }
    else null
  }

  fun detectLanguage(backedFile: BackedNotebookVirtualFile): Language? {
    val notebook = backedFile.notebookOrNull ?: return detectLanguage(backedFile.file)
    return notebook.language
  }

  fun detectLanguage(dataContext: DataContext): Language? {
    val backedFile = dataContext.jupyterNotebookFile
    return backedFile?.let { detectLanguage(it) }
  }

  fun detectLanguage(editor: Editor?): Language? {
    // An editor that is not an EditorEx, or null, returns null without any file lookup.
    if (editor !is EditorEx) {
      return null
    }
    val virtualFile = FileDocumentManager.getInstance().getFile(editor.document)
    return detectLanguage(virtualFile)
  }
}
