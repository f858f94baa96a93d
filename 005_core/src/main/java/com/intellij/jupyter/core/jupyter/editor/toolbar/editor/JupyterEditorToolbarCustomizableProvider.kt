/*
 * Lists the left Jupyter editor toolbar group among the user-customizable action groups, under a
 * localized display name.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.ide.ui.customization.CustomizableActionGroupProvider
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.JUPYTER_EDITOR_LEFT_ACTION_GROUP

class JupyterEditorToolbarCustomizableProvider : CustomizableActionGroupProvider() {
  override fun registerGroups(registrar: CustomizableActionGroupProvider.CustomizableActionGroupRegistrar) {
    // The id string is the same as the left toolbar place, so changes made in customization reach
    // that toolbar.
    registrar.addCustomizableActionGroup(
      JUPYTER_EDITOR_LEFT_ACTION_GROUP,
      JupyterBundle.message("group.JupyterEditorLeftToolbarCustomizeActionsGroup.text")
    )
  }
}
