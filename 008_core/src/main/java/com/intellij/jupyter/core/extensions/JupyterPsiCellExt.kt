/*
 * Resolves the backed notebook virtual file behind a Jupyter PSI cell; the nullable lookup reads
 * PSI under a read action, and the throwing variant builds on it.
 */
package com.intellij.jupyter.core.extensions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.application.runReadAction
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

object JupyterPsiCellExt {
  fun JupyterPsiCell.getJupyterBackedVirtualFile(): BackedNotebookVirtualFile? = runReadAction {
    containingFile?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
  }

  /**
   * Throws a RuntimeException with a localized message when the lookup returns null.
   */
  fun JupyterPsiCell.getJupyterBackedVirtualFileOrThrow(): BackedNotebookVirtualFile = getJupyterBackedVirtualFile()
                                                                                       ?: throw RuntimeException(JupyterBundle.message(
    "jupyter.cell.doesnt.belong.warning"
  ))
}
