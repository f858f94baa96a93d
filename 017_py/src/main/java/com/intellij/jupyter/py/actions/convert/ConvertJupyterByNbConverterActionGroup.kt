/*
 * Builds a popup group with one ConvertJupyterByNbConverterAction per NbConvert export format,
 * listing the main formats above a separator and the additional formats below it. The group is
 * shown and enabled only for a file with the ipynb extension in an open project, and never in
 * DataSpell. Its update runs on a background thread.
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
import com.intellij.util.PlatformUtils

class ConvertJupyterByNbConverterActionGroup : DefaultActionGroup(), DumbAware {
  init {
    templatePresentation.icon = JupyterCoreIcons.JupyterNotebook
    templatePresentation.isPopupGroup = true
    // The group is neither disabled nor hidden when empty, and it is marked always visible, so
    // update alone decides whether it appears.
    templatePresentation.isDisableGroupIfEmpty = false
    templatePresentation.isHideGroupIfEmpty = false

    templatePresentation.putClientProperty(ActionUtil.ALWAYS_VISIBLE_GROUP, true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // Every call creates fresh action instances from the format lists; the event is not used.
    val mainFormats = NbConvertExportFormats.mainFormats.map(::ConvertJupyterByNbConverterAction)
    val additionalFormats = NbConvertExportFormats.additionalFormats.map(::ConvertJupyterByNbConverterAction)
    return (mainFormats + Separator.create() + additionalFormats).toTypedArray()
  }

  override fun update(e: AnActionEvent) {
    // The extension check is exact string equality, so a file named "a.IPYNB" or a missing file
    // leaves the group hidden.
    e.presentation.isEnabledAndVisible = e.project != null &&
                                         e.getData(CommonDataKeys.VIRTUAL_FILE)?.extension == "ipynb" &&
                                         !PlatformUtils.isDataSpell()
  }
}
