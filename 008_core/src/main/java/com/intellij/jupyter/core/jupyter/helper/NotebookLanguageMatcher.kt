/*
 * Tests whether a notebook's detected language equals a fixed language, with one matches overload
 * per input kind, each delegating to the matching NotebookLanguageDetector.detectLanguage
 * overload.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile

class NotebookLanguageMatcher(val myLanguage: Language) {

  /**
   * myLanguage is non-null, so an input whose language cannot be detected returns false.
   */
  fun matches(virtualFile: VirtualFile?) = NotebookLanguageDetector.detectLanguage(virtualFile) == myLanguage

  fun matches(backedFile: BackedNotebookVirtualFile) = NotebookLanguageDetector.detectLanguage(backedFile) == myLanguage

  fun matches(dataContext: DataContext) = NotebookLanguageDetector.detectLanguage(dataContext) == myLanguage

  fun matches(editor: Editor) = NotebookLanguageDetector.detectLanguage(editor) == myLanguage
}
