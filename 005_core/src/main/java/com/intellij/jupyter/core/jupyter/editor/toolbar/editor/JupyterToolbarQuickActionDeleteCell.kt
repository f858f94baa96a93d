/*
 * Offers the delete cell action as a quick action for the end of the left Jupyter editor toolbar.
 * Its label comes from the bundle key formed from the action id.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.customization.ToolbarAddQuickActionInfo
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.DELETE_CELL_ACTION

class JupyterToolbarQuickActionDeleteCell : ToolbarAddQuickActionInfo(
  listOf(DELETE_CELL_ACTION),
  JupyterBundle.message("action.$DELETE_CELL_ACTION.text"),
  AllIcons.Actions.GC,
  jupyterEditorLeftToolbar
)
