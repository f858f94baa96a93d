/*
 * Registers the code cell toolbar's action group for user customization, under the id from
 * JupyterCellToolbarIds and a localized display name from the bundle.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.cell.floating

import com.intellij.ide.ui.customization.CustomizableActionGroupProvider
import com.intellij.jupyter.core.jupyter.JupyterBundle

class JupyterCellFloatingToolbarCustomizableProvider : CustomizableActionGroupProvider() {
  override fun registerGroups(registrar: CustomizableActionGroupRegistrar) {
    registrar.addCustomizableActionGroup(
      JupyterCellToolbarIds.JUPYTER_CODE_CELL_TOOLBAR_PLACE,
      JupyterBundle.message("group.JupyterCodeCellToolbarCustomizeActionsGroup.text")
    )
  }
}
