/*
 * Holds one fixed language and checks whether a notebook's detected language equals it, with one
 * overload for each input type the detector accepts.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile

class NotebookLanguageMatcher(val myLanguage: Language) {
  fun matches(virtualFile: VirtualFile?): Boolean {
    // When detection yields null, the result is false, because myLanguage is non-null.
    return NotebookLanguageDetector.detectLanguage(virtualFile) == myLanguage
  }

  fun matches(backedFile: BackedNotebookVirtualFile): Boolean {
    return NotebookLanguageDetector.detectLanguage(backedFile) == myLanguage
  }

  fun matches(notebook: JupyterNotebook): Boolean {
    return NotebookLanguageDetector.detectLanguage(notebook) == myLanguage
  }

  fun matches(dataContext: DataContext): Boolean {
    return NotebookLanguageDetector.detectLanguage(dataContext) == myLanguage
  }

  fun matches(editor: Editor): Boolean {
    return NotebookLanguageDetector.detectLanguage(editor) == myLanguage
  }
}
