/*
 * Finds a notebook's language from whatever the caller holds: a virtual file, a backed notebook
 * file, a parsed notebook, a data context or an editor. A parsed notebook answers from its own
 * language. Every other overload ends in the virtual-file overload, which checks the extension and
 * calls getNotebookLanguage, allowing only the cached value on the EDT.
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
    // Null input, or an extension other than the Jupyter file type's default, gives null without
    // any detection.
    if (virtualFile == null || virtualFile.extension != JupyterFileType.defaultExtension) return null

    // on the EDT only the cached language is used
    val cachedOnly = EDT.isCurrentThreadEdt()

    return getNotebookLanguage(virtualFile, cachedOnly)
  }

  fun detectLanguage(backedFile: BackedNotebookVirtualFile): Language? {
    // A loaded notebook is preferred. Without one, the underlying file goes through the extension
    // check and the EDT rule.
    val notebook = backedFile.notebookOrNull ?: return detectLanguage(backedFile.file)
    return detectLanguage(notebook)
  }

  fun detectLanguage(notebook: JupyterNotebook): Language {
    return notebook.language
  }

  fun detectLanguage(dataContext: DataContext): Language? {
    // Null when the data context yields no backed notebook file.
    val backedFile = getNotebookFile(dataContext) ?: return null
    return detectLanguage(backedFile)
  }

  fun detectLanguage(editor: Editor?): Language? {
    // A null editor, or one that is not an EditorEx, gives null. Otherwise the document's file,
    // possibly null, takes the virtual-file path.
    if (editor !is EditorEx) return null

    val virtualFile = FileDocumentManager.getInstance().getFile(editor.document)
    return detectLanguage(virtualFile)
  }

}
