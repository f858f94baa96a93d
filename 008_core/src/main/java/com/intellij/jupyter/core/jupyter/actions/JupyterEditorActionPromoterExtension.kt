/*
 * Per-file hook consulted before Jupyter editor actions are promoted.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.openapi.vfs.VirtualFile

interface JupyterEditorActionPromoterExtension {
  fun shouldPromoteJupyterActionsInFile(virtualFile: VirtualFile): Boolean
}
