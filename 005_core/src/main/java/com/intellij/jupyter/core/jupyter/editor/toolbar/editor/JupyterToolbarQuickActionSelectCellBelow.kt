/*
 * Offers the select cell below action as a quick action for the end of the left Jupyter editor
 * toolbar. Its label comes from the bundle key formed from the action id.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.customization.ToolbarAddQuickActionInfo
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.SELECT_CELL_BELOW_ACTION

class JupyterToolbarQuickActionSelectCellBelow : ToolbarAddQuickActionInfo(
  listOf(SELECT_CELL_BELOW_ACTION),
  JupyterBundle.message("action.$SELECT_CELL_BELOW_ACTION.text"),
  AllIcons.Actions.FindAndShowNextMatches,
  jupyterEditorLeftToolbar
)
