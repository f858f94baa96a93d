/*
 * Default code-cell insert action that keeps the base updater and adds two rules that apply only
 * when the action sits on the editor toolbar.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.util.PlatformUtils

internal class NotebookInsertCodeCellAction private constructor() : NotebookInsertCellAction(CellType.CODE) {
  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      // Only the editor toolbar gets the generic Add icon; every other place keeps the icon it
      // already has.
      addVisualCustomizer { _, event ->
        if (event.place == ActionPlaces.EDITOR_TOOLBAR) event.presentation.icon = AllIcons.General.Add
      }
      // Returns false only on the editor toolbar under DataSpell, and true in every other place or
      // product.
      addVisibleProvider { _, event ->
        val isDataSpellToolbar = event.place == ActionPlaces.EDITOR_TOOLBAR && PlatformUtils.isDataSpell()
        !isDataSpellToolbar
      }
    }
  }
}
