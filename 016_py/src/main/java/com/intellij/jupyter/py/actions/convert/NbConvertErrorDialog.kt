/*
 * Shows a modal error dialog after an nbconvert export fails. The dialog has a headline naming the
 * export format's title and the file, and a collapsible group holding the process's stderr,
 * rendered as a stack panel by the notification helper. The public entry point wraps building and
 * showing the dialog, so any exception raised there becomes a generic error dialog posted through
 * launchEdt instead.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.util.concurrency.annotations.RequiresEdt

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NbConvertErrorDialog {

  /**
   * Must be called on the EDT. Because it catches Throwable, errors raised while building the
   * panel or while the dialog is open are reported too, not just construction failures.
   */
  @RequiresEdt
  fun showResolveDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
    try {
      showDialog(project, format, file, output)
    }
    catch (t: Throwable) {
      // Building the dialog failed, report the failure itself instead
      launchEdt {
        JupyterNotification.showErrorDialog(project, t)
      }
    }
  }

  private fun showDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
    val stderr = output.stderr
    // Despite its name, stdout holds a panel built from the process's stderr text. It is the only
    // process output placed in the dialog.
    val stdout = JupyterNotification.createStackPanel(stderr)

    val panel = panel {
      row {
        label(JupyterPyBundle.message("convert.jupyter.action.error", NbConvertExportFormats.getTitle(format), file.name))
      }

      // This group title also carries the exit code, so the log header shows how the process
      // ended.
      collapsibleGroup(JupyterPyBundle.message("convert.jupyter.action.error.log", NbConvertExportFormats.getTitle(format), file.name, output.exitCode), false) {
        row {
          cell(stdout).align(Align.FILL)
        }.bottomGap(BottomGap.NONE).topGap(TopGap.NONE).layout(RowLayout.INDEPENDENT)
      }
    }

    val dialog = DialogBuilder(project)
    dialog.addOkAction()
    dialog.setCenterPanel(panel)
    dialog.setTitle(JupyterBundle.message("notification.title.jupyter"))

    // The call returns only after the user closes the dialog with its single OK button.
    dialog.show()
  }
}
