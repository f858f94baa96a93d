/*
 * Blocks promotion of Jupyter editor actions in files the Python console reports as console views,
 * and allows it in all other files.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionPromoterExtension
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.console.PydevConsoleRunnerUtil

class JupyterPyEditorActionPromoterExtension : JupyterEditorActionPromoterExtension {
  override fun shouldPromoteJupyterActionsInFile(virtualFile: VirtualFile): Boolean = !PydevConsoleRunnerUtil.isConsoleView(virtualFile)
}
