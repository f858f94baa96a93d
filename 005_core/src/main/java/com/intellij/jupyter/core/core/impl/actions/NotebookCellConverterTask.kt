/*
 * Bundles what one cell conversion needs: the target interval, the new type, the editor, the edit
 * helper and the cell lines model. convertCells can then pass a single value to each converter and
 * to the default conversion.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor

data class NotebookCellConverterTask(val interval: NotebookCellLines.Interval,
                                     val newType: JupyterLangData,
                                     val editor: Editor,
                                     val editHelper: NotebookCellLinesEditHelper,
                                     val cellLines: NotebookCellLines)
