/*
 * Extension properties that find the Jupyter cell or notebook model behind an editor cell or
 * notebook through its editor, returning null when no model is found.
 */
package com.intellij.jupyter.core.editor.utils

import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorNotebook

val EditorCell.jupyterCell: JupyterCell?
  get() {
    // A cell with no interval cannot be mapped to a Jupyter cell, so null is returned before any
    // lookup.
    val interval = intervalOrNull ?: return null
    return interval.toJupyterCell(editor)
  }

val EditorCell.jupyterNotebook: JupyterNotebook?
  get() = editor.notebookOrNull

val EditorNotebook.jupyterNotebook: JupyterNotebook?
  get() = editor.notebookOrNull
