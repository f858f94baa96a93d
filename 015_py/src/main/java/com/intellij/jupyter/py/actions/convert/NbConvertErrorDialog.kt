/*
 * Shows an error dialog after an nbconvert export fails. The message names the export format's
 * title and the file, and a collapsible log section holds the process's stderr and exit code. The
 * public entry point wraps building and showing the dialog, so any Throwable raised there is
 * reported through the Jupyter exception dialog instead of reaching the caller.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.ui.JupyterNotificationUtils
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel

object NbConvertErrorDialog {

  fun showResolveDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
    try {
      showDialog(project, format, file, output)
    }
    catch (t: Throwable) {
      JupyterNotificationUtils.showExceptionDialog(project, t)
    }
  }

  private fun showDialog(
    project: Project,
    format: String,
    file: VirtualFile,
    output: ProcessOutput
  ) {
    // The panel is built from the process's stderr; stdout is not shown anywhere in the dialog.
    val stdout = JupyterNotificationUtils.createStackPanel(output.stderr)
    val dialogPanel = panel {
      row {
        label(JupyterPyBundle.message("convert.jupyter.action.error", NbConvertExportFormats.getTitle(format), file.name))
      }
      // The group title repeats the format title and file name and adds the exit code, which the
      // top label leaves out.
      collapsibleGroup(
        title = JupyterPyBundle.message(
          "convert.jupyter.action.error.log",
          NbConvertExportFormats.getTitle(format),
          file.name,
          output.exitCode
        )
      ) {
        row {
          cell(stdout).align(Align.FILL)
        }.bottomGap(BottomGap.NONE).topGap(TopGap.NONE).layout(RowLayout.INDEPENDENT)
      }
    }
    // The dialog offers only an OK action, so the user can only acknowledge the error.
    DialogBuilder(project).apply {
      addOkAction()
      setCenterPanel(dialogPanel)
      setTitle(JupyterBundle.message("notification.title.jupyter"))
      show()
    }
  }
}
