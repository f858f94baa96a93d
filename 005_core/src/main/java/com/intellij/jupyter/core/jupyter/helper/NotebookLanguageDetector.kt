/*
 * Resolves the programming language of a Jupyter notebook from several kinds of input: a file, a
 * backed notebook file, a parsed notebook, an action data context or an editor. Every input except
 * a parsed notebook is reduced to a VirtualFile and handled by the first overload. A parsed
 * notebook reports its own language directly. Any file without the Jupyter default extension
 * yields null.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.EDT

object NotebookLanguageDetector {
  fun detectLanguage(virtualFile: VirtualFile?): Language? {
    if (virtualFile == null || virtualFile.extension != JupyterFileType.defaultExtension) {
      return null
    }

    // On the EDT, this passes cachedOnly = true, so getNotebookLanguage is asked only for cached
    // data. On other threads it may do more work.
    val cachedOnly = EDT.isCurrentThreadEdt()
    return virtualFile.getNotebookLanguage(cachedOnly)
  }

  fun detectLanguage(backedFile: BackedNotebookVirtualFile): Language? {
    val notebook = backedFile.notebookOrNull

    // If the backed file has no loaded notebook yet, the language is detected from its underlying
    // file through the extension check.
    if (notebook == null) {
      return detectLanguage(backedFile.file)
    }

    return detectLanguage(notebook)
  }

  fun detectLanguage(notebook: JupyterNotebook): Language? {
    return notebook.language
  }

  fun detectLanguage(dataContext: DataContext): Language? {
    val virtualFile = dataContext.getJupyterNotebookFile() ?: return null

    return detectLanguage(virtualFile)
  }

  fun detectLanguage(editor: Editor?): Language? {
    // Any editor that is not an EditorEx yields null. If the document has no file, getFile returns
    // null, which the VirtualFile overload also turns into null.
    if (editor !is EditorEx) return null

    val virtualFile = FileDocumentManager.getInstance().getFile(editor.document)

    return detectLanguage(virtualFile)
  }
}
