/*
 * Finds the display-data output that the action context points at and reads its SVG text. The
 * cell-output data key must hold a JupyterBrowserOutputDataKey whose info is a
 * JupyterWebOutputInfo.Output. Its cell and output indices then select an output from the notebook
 * backing the file. Any mismatch along the way yields null, which callers treat as "no SVG here".
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterBrowserOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent

internal object JupyterSvgOutputUtils {
  fun resolveSelectedDisplayOutput(event: AnActionEvent, file: BackedNotebookVirtualFile): JupyterDisplayDataOutput? {
    val outputKey = event.getData(NotebookDataContext.NOTEBOOK_CELL_OUTPUT_DATA_KEY)?.dataKey?.get() as? JupyterBrowserOutputDataKey ?: return null
    val outputInfo = outputKey.info as? JupyterWebOutputInfo.Output ?: return null

    // An output index past the end, a cell without outputs, or an output that is not display data
    // all give null.
    return file.notebook.getCell(outputInfo.cellIndex).outputs?.outputs?.getOrNull(outputInfo.outputIndex) as? JupyterDisplayDataOutput
  }

  fun getSelectedSvgAsText(event: AnActionEvent, file: BackedNotebookVirtualFile): String? {
    val output = resolveSelectedDisplayOutput(event, file) ?: return null
    // Outputs that carry no image/svg+xml entry leave the caller with nothing to save.
    return output.data.getAsString(MimeType.IMAGE_SVG.mimeType)
  }
}
