/*
 * Offers the cell type selector group as a quick action that toolbar customization can add at the
 * end of the left Jupyter editor toolbar group.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.customization.ToolbarAddQuickActionInfo
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.CELL_TYPE_SELECTOR_ACTION_GROUP

class JupyterToolbarQuickActionCellTypeSelector : ToolbarAddQuickActionInfo(
  listOf(CELL_TYPE_SELECTOR_ACTION_GROUP),
  JupyterBundle.message("JupyterCustomizeToolbarQuickActions.JupyterCellTypeComboBox.text"),
  AllIcons.Webreferences.Server,
  jupyterEditorLeftToolbar
)
