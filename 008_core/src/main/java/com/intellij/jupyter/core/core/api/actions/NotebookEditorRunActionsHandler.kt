/*
 * Declares per-language handlers that run the current cell, all cells, or the cells above or below
 * it, each driven by the action's DataContext.
 */
package com.intellij.jupyter.core.core.api.actions

import com.intellij.lang.LanguageExtension
import com.intellij.openapi.actionSystem.DataContext

private const val ID = "com.intellij.jupyter.core.notebookEditorRunActionsHandler"

interface NotebookEditorRunActionsHandler {
  fun runCell(dataContext: DataContext)
  fun runAll(dataContext: DataContext)
  fun runAllAbove(dataContext: DataContext)
  fun runAllBelow(dataContext: DataContext)

  companion object : LanguageExtension<NotebookEditorRunActionsHandler>(ID)
}
