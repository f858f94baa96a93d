package org.jetbrains.plugins.notebooks.psi.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

/**
 * Tells the language of a notebook's code cells (its template language).
 */
interface NotebookLanguageProvider {
  /**
   * With [onlyCache], answers only from what is already known and reads no file.
   */
  fun getTemplateLanguage(file: VirtualFile, onlyCache: Boolean): Language?
}
