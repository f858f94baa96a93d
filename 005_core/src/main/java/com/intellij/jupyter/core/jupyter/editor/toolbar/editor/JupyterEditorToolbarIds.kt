/*
 * Holds the string ids of the Jupyter editor toolbar groups and of the cell actions offered as
 * quick actions for the left toolbar.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

object JupyterEditorToolbarIds {
  /**
   * The place and the left group share one string, which lets the place be passed to
   * CustomActionsSchema to fetch the customized group.
   */
  const val JUPYTER_EDITOR_LEFT_TOOLBAR_PLACE = "JupyterEditorLeftToolbarCustomizeActionsGroup"
  const val JUPYTER_EDITOR_LEFT_ACTION_GROUP = "JupyterEditorLeftToolbarCustomizeActionsGroup"
  const val JUPYTER_EDITOR_RIGHT_ACTION_GROUP = "JupyterEditorRightToolbarActions"
  const val JUPYTER_EDITOR_RIGHT_ADDITIONAL_ACTION_GROUP = "JupyterEditorRightToolbarAdditionalActions"

  const val CELL_TYPE_SELECTOR_ACTION_GROUP = "JupyterCellTypeComboBox"

  const val DEBUG_CELL_ACTION = "JupyterDebugAction"
  const val DELETE_CELL_ACTION = "NotebookDeleteCellAction"
  const val SELECT_CELL_ABOVE_ACTION = "NotebookSelectCellAboveAction"
  const val SELECT_CELL_BELOW_ACTION = "NotebookSelectCellBelowAction"
}
