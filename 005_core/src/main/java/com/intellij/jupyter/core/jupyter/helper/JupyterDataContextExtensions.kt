/*
 * Gives DataContext shortcuts for notebook actions. Most delegate to JupyterHelper, and three read
 * platform data keys directly. Each getter returns null when the context lacks the data.
 * getJupyterNotebookFile and getNotebookFile make the same call, so they return the same result.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.psi.PsiFile
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile
import java.awt.Component

fun DataContext.getJupyterEditor(): EditorImpl? = JupyterHelper.getJupyterEditor(this)

fun DataContext.getJupyterNotebookFile(): BackedNotebookVirtualFile? = JupyterHelper.getJupyterFile(this)

fun DataContext.getSelectedJupyterCells(): List<JupyterCell>? = JupyterHelper.getSelectedCells(this)

fun DataContext.getSelectedJupyterCell(): JupyterCell? = JupyterHelper.getSelectedCell(this)

fun DataContext.getSelectedIntervals(): List<NotebookCellLines.Interval>? = JupyterHelper.getSelectedIntervals(this)

fun DataContext.getPsiFile(): PsiFile? = getData(CommonDataKeys.PSI_FILE)

fun DataContext.getNotebookFile(): BackedNotebookVirtualFile? = JupyterHelper.getJupyterFile(this)

fun DataContext.getNotebook(): JupyterNotebook? = JupyterHelper.getJupyterNotebook(this)

fun DataContext.getNotebookPsiFile(): NotebookPsiFile? = JupyterHelper.getPsiFile(this)

fun DataContext.getEditor(): Editor? = getData(CommonDataKeys.EDITOR)

fun DataContext.getContextComponent(): Component? = getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)

/**
 * True only when the context has a notebook file and its Jupyter editor is in command mode; a null
 * editor compares unequal and gives false.
 */
fun DataContext.isCommandModeActionActive(): Boolean {
  if (!this.getInJupyterFile()) return false
  return this.getJupyterEditor()?.getCurrentMode() == NotebookEditorMode.COMMAND
}

/**
 * A non-null backed notebook file is the sole test, so this does not require an editor.
 */
fun DataContext.getInJupyterFile() = this.getJupyterNotebookFile() != null
