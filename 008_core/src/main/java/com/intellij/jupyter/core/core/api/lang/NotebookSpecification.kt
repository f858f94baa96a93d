package com.intellij.jupyter.core.core.api.lang

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension

/**
 * The extension point name. Implementations register under it with their notebook language.
 */
private const val ID = "com.intellij.jupyter.core.notebookSpecification"

/**
 * What the notebooks of one language allow: the languages their cells may hold, and whether cell
 * separators are shown.
 */
interface NotebookSpecification {
  val showCellSeparators: Boolean
  val supportedLanguages: Set<Language>

  /**
   * Implementations are looked up per notebook language under ID.
   */
  companion object : LanguageExtension<NotebookSpecification>(ID)
}
