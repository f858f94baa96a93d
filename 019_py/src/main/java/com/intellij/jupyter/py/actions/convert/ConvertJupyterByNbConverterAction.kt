/*
 * Exports the selected notebook to one nbconvert format as a background task with a progress
 * indicator. When the action runs, it first saves all open documents on the EDT. It then runs the
 * export and refreshes the notebook's folder. A conversion failure that carries the converter's
 * output opens a resolve dialog on the EDT, and any other error goes to an exception dialog.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchIO
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class ConvertJupyterByNbConverterAction(val format: String) : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // With no selected file or no open project, the action returns silently.
    val sourceFile = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val project = e.project ?: return

    launchIO {
      withBackgroundProgress(project, JupyterPyBundle.message("export.notebook.progress", sourceFile.name, NbConvertExportFormats.getTitle(format))) {
        try {
          // Saving runs on the EDT under a write-intent read action, so unsaved notebook edits
          // reach disk before the export reads the file.
          withContext(Dispatchers.EDT) {
            writeIntentReadAction {
              FileDocumentManager.getInstance().saveAllDocuments()
            }
          }

          NbConverterUtils.execNbConvertExportCode(project, sourceFile, format)

          // This is an asynchronous, non-recursive refresh of the notebook's directory, so files
          // the export wrote outside the VFS become visible.
          sourceFile.parent?.refresh(true, false)
        }
        catch (t: JupyterNbConvertOperationException) {
          withContext(Dispatchers.EDT) {
            NbConvertErrorDialog.showResolveDialog(
              project,
              format,
              sourceFile,
              t.output
            )
          }
        }
        catch (t: Throwable) {
          JupyterNotification.showExceptionDialogAsync(project, t)
        }
      }
    }
  }

  /**
   * Only the label and description are set here, both derived from the format title.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.text = NbConvertExportFormats.getTitle(format)
    e.presentation.description = JupyterPyBundle.message("convert.jupyter.action.convert.description", NbConvertExportFormats.getTitle(format))
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
