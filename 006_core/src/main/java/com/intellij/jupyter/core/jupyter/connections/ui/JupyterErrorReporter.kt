/*
 * Turns exceptions from Jupyter connections into user-facing feedback, choosing the reaction by
 * exception type. Kernel problems become a balloon on the kernel selector of an open Jupyter
 * editor for the notebook's origin file, with an error dialog as the fallback. REST error
 * responses get a dialog that carries the content traceback as extra detail. Lost connections hand
 * over to a resolvable cause when one exists. Any other exception is logged as an error and shown
 * in a dialog. The editor lookup runs on the calling thread, while all UI work is handed to
 * launchEdt or the application's invokeLater.
 */
package com.intellij.jupyter.core.jupyter.connections.ui

import com.intellij.CommonBundle
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelSpecMissingException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterResolvableException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import java.lang.invoke.MethodHandles
import org.apache.http.conn.HttpHostConnectException

class JupyterErrorReporter {
  companion object {
    private val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

    /**
     * The project may be null; then no editor is found, and both kernel branches fall back to an
     * error dialog.
     */
    fun displayAndLogError(project: Project?, e: Exception) {
      when (e) {
        is JupyterKernelDoesNotExistsException -> {
          // The notebook file may be null here, unlike in the spec-missing branch, so the
          // origin-file lookup is null-safe.
          val notebookVirtualFile: BackedNotebookVirtualFile? = e.notebookVirtualFile
          val jupyterFileEditor = getJupyterFileEditor(project, notebookVirtualFile?.originFile)
          launchEdt {
            displayKernelProblem(jupyterFileEditor,
                                 JupyterBundle.message("Jupyter.kernel.does.not.exist.balloon.message"),
                                 e.message)
          }
        }

        is JupyterKernelSpecMissingException -> {
          val jupyterFileEditor = getJupyterFileEditor(project, e.notebookVirtualFile.originFile)
          launchEdt {
            displayKernelProblem(jupyterFileEditor,
                                 JupyterBundle.message("Jupyter.kernel.spec.is.missing.in.notebook.balloon.message"),
                                 e.message)
          }
        }

        is JupyterRestClientErrorResponseException -> {
          // The content traceback is passed as moreInfo, which makes showErrorDialog use the
          // richer dialog variant instead of the plain one.
          ApplicationManager.getApplication().invokeLater {
            showErrorDialog(e.message, JupyterBundle.message("Jupyter.run.error.dialog.title"), e.contentTraceback)
          }
        }

        is JupyterWebSocketClientClosedException,
        is JupyterManagedServerExited,
        is HttpHostConnectException -> {
          // A resolvable cause handles the problem itself; otherwise just report it
          val rootException = e.cause as? JupyterResolvableException
          // When the cause is resolvable, resolve() replaces the dialog entirely, and nothing is
          // logged in this branch.
          if (rootException != null) {
            rootException.resolve()
          }
          else {
            launchEdt {
              showErrorDialog(e.message, JupyterBundle.message("Jupyter.run.error.dialog.title"))
            }
          }
        }

        else -> {
          // Only unrecognized exception types are logged as errors; the handled types above only
          // reach the user.
          LOG.error("Unhandled Jupyter error", e)
          launchEdt {
            showErrorDialog(e.message, JupyterBundle.message("Jupyter.run.error.dialog.title"))
          }
        }
      }
    }

    private fun displayKernelProblem(jupyterFileEditor: JupyterFileEditor?,
                                     @NlsContexts.DialogMessage balloonMessage: String,
                                     @NlsContexts.DialogMessage dialogMessage: String?) {
      // The editor was looked up before dispatch, so its validity is checked again here. An
      // invalid or missing editor leads to a dialog showing the exception message instead of the
      // balloon text.
      if (jupyterFileEditor != null && jupyterFileEditor.isValid) {
        jupyterFileEditor.showErrorBalloonForKernelComboBoxAction(balloonMessage)
      }
      else {
        showErrorDialog(dialogMessage, JupyterBundle.message("Jupyter.run.error.dialog.title"))
      }
    }

    /**
     * Returns the first JupyterFileEditor among all editors open for the file. Returns null when
     * the project or file is null, or when no open editor is a Jupyter editor.
     */
    private fun getJupyterFileEditor(project: Project?, originalFile: VirtualFile?): JupyterFileEditor? {
      return when {
        project != null && originalFile != null -> FileEditorManager.getInstance(project).getAllEditors(originalFile).
          filterIsInstance<JupyterFileEditor>().firstOrNull()
        else -> null
      }
    }

    private fun showErrorDialog(@NlsContexts.DialogMessage message: String?,
                                @NlsContexts.DialogTitle title: String,
                                @NlsSafe moreInfo: String? = null) {
      // A null moreInfo gives a plain error dialog. Otherwise the dialog has a single OK button
      // (default and focused index 0), the error icon, no parent project, and moreInfo as
      // additional details.
      when (moreInfo) {
        null -> Messages.showErrorDialog(message, title)
        else -> Messages.showDialog(null, message, title, moreInfo, arrayOf(CommonBundle.getOkButtonText()), 0, 0, Messages.getErrorIcon())
      }
    }
  }
}
