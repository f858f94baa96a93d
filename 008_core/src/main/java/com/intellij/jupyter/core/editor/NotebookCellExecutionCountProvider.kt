/*
 * Extension, chosen by language, that gives the execution count shown for a cell and for its
 * output, by cell number, or null.
 */
package com.intellij.jupyter.core.editor

import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Editor

interface NotebookCellExecutionCountProvider {
  fun getCellExecutionCount(editor: Editor, cellNumber: Int): Int?
  fun getOutputExecutionCount(editor: Editor, cellNumber: Int): Int?

  companion object : LanguageExtension<NotebookCellExecutionCountProvider>(ID)
}
