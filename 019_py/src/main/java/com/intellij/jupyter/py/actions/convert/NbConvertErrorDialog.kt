/*
 * Reports a failed export in a dialog. The dialog shows a message with the format's display title
 * and the file name, plus a collapsible log group that holds the process's stderr and its exit
 * code. showResolveDialog is the entry point and must run on the EDT. It delegates to showDialog
 * and turns any failure there into the generic exception dialog.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NbConvertErrorDialog {
  @RequiresEdt
  fun showResolveDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
    // Any Throwable is caught, including errors raised while building the panel, so a broken
    // report never propagates to the caller.
    try {
      showDialog(project, format, file, output)
    }
    catch (t: Throwable) {
      JupyterNotification.showExceptionDialog(project, t)
    }
  }

  private fun showDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
    // Only stderr is shown in the log; stdout from the process is not displayed.
    val exceptionComponent = JupyterNotification.createStackPanel(output.stderr)

    val panel = panel {
      row {
        label(JupyterPyBundle.message("convert.jupyter.action.error", NbConvertExportFormats.getTitle(format), file.name))
      }
      // The group header gets the exit code as a third message argument after the title and file
      // name.
      collapsibleGroup(JupyterPyBundle.message("convert.jupyter.action.error.log", NbConvertExportFormats.getTitle(format), file.name, output.exitCode)) {
        row {
          // The independent row layout and removed gaps let the stack panel fill the group instead
          // of aligning to other rows' columns.
          cell(exceptionComponent).align(Align.FILL)
        }.bottomGap(BottomGap.NONE).topGap(TopGap.NONE).layout(RowLayout.INDEPENDENT)
      }
    }

    val dialog = DialogBuilder(project)
    dialog.addOkAction()
    dialog.setCenterPanel(panel)
    dialog.setTitle(JupyterBundle.message("notification.title.jupyter"))
    dialog.show()
  }
}
