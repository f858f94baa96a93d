/*
 * Code-cell insertion action whose derived updater adds two rules to the base one. On the editor
 * toolbar it swaps in the generic Add icon, and in DataSpell it is hidden from that toolbar.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.util.PlatformUtils

internal class NotebookInsertCodeCellAction private constructor() : NotebookInsertCellAction(NotebookCellLines.CellType.CODE) {
  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addVisualCustomizer { _, event ->
        if (event.place == ActionPlaces.EDITOR_TOOLBAR) {
          event.presentation.icon = AllIcons.General.Add
        }
      }
      // Returns false only for the editor toolbar under DataSpell, so other places and other IDEs
      // keep the action visible.
      addVisibleProvider { _, event ->
        val isDataSpellToolbar = event.place == ActionPlaces.EDITOR_TOOLBAR && PlatformUtils.isDataSpell()
        !isDataSpellToolbar
      }
    }
  }
}
