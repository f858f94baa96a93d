/*
 * Offers the debug cell action as a quick action that is added at the end of the left Jupyter
 * editor toolbar group, shown with the start debugger icon.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.customization.ToolbarAddQuickActionInfo
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.DEBUG_CELL_ACTION

class JupyterToolbarQuickActionDebugCell : ToolbarAddQuickActionInfo(
  listOf(DEBUG_CELL_ACTION),
  JupyterBundle.message("JupyterCustomizeToolbarQuickActions.JupyterDebugCell.text"),
  AllIcons.Actions.StartDebugger,
  jupyterEditorLeftToolbar
)
