/*
 * Exposes Jupyter values of an action DataContext as extension properties, most delegating to
 * JupyterHelper and three (psiFile, editor, contextComponent) reading platform data keys directly.
 * None has a backing field, so each access queries the context again. isCommandModeActionActive
 * builds on inJupyterFile and jupyterEditor.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.currentMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.psi.PsiFile
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile
import java.awt.Component

val DataContext.jupyterEditor: EditorImpl? get() = JupyterHelper.getJupyterEditor(this)
val DataContext.jupyterNotebookFile: BackedNotebookVirtualFile? get() = JupyterHelper.getJupyterFile(this)

val DataContext.selectedJupyterCells: List<JupyterCell>? get() = JupyterHelper.getSelectedCells(this)
val DataContext.selectedIntervals: List<NotebookCellLines.Interval>? get() = JupyterHelper.getSelectedIntervals(this)
val DataContext.psiFile: PsiFile? get() = this.getData(CommonDataKeys.PSI_FILE)

/**
 * Resolves through the same JupyterHelper.getJupyterFile call as jupyterNotebookFile, so both give
 * the same result.
 */
val DataContext.notebookFile: BackedNotebookVirtualFile? get() = JupyterHelper.getJupyterFile(this)
val DataContext.notebook: JupyterNotebook? get() = JupyterHelper.getJupyterNotebook(this)
val DataContext.notebookPsiFile: NotebookPsiFile? get() = JupyterHelper.getPsiFile(this)

val DataContext.editor: Editor? get() = this.getData(CommonDataKeys.EDITOR)
val DataContext.contextComponent: Component? get() = this.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)

/**
 * False when no notebook file is found or the Jupyter editor is null, since a null mode never
 * equals COMMAND.
 */
val DataContext.isCommandModeActionActive: Boolean
  get() = inJupyterFile && jupyterEditor?.currentMode == NotebookEditorMode.COMMAND

/**
 * True whenever the context resolves to a BackedNotebookVirtualFile, whatever editor mode is
 * active.
 */
val DataContext.inJupyterFile: Boolean get() = jupyterNotebookFile != null
