/*
 * Popup menu group offering one export action per nbconvert format, enabled and visible only in a
 * project whose selected file has the ipynb extension. The init flags keep the group shown and
 * enabled even when it has no children.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAware

internal class ConvertJupyterByNbConverterActionGroup : DefaultActionGroup(), DumbAware {
  init {
    templatePresentation.icon = JupyterCoreIcons.JupyterNotebook
    templatePresentation.isPopupGroup = true
    templatePresentation.isDisableGroupIfEmpty = false
    templatePresentation.isHideGroupIfEmpty = false
    templatePresentation.putClientProperty(ActionUtil.ALWAYS_VISIBLE_GROUP, true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * Fresh action instances are built on every call, with main formats first, then a separator,
   * then additional formats. If both lists are empty, only the separator remains.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val mainFormats = NbConvertExportFormats.mainFormats.map { ConvertJupyterByNbConverterAction(it) }
    val additionalFormats = NbConvertExportFormats.additionalFormats.map { ConvertJupyterByNbConverterAction(it) }
    return mainFormats
      .plus<AnAction>(Separator.create())
      .plus(additionalFormats)
      .toTypedArray()
  }

  override fun update(e: AnActionEvent) {
    // The extension check is case-sensitive, and a missing file yields null, which hides the
    // group.
    e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE)?.extension == "ipynb"
  }
}
