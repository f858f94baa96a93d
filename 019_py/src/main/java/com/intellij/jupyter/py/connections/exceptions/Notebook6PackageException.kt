/*
 * Shows a dialog, on the EDT, for a Jupyter start failure tied to an old notebook package. It
 * offers to update the notebook package or to install setuptools. The chosen package operation
 * then runs in the background on the exception's project and SDK. The Python and notebook version
 * strings only fill in the dialog message.
 */
package com.intellij.jupyter.py.connections.exceptions

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterInstallSource
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterResolvableException
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.notebooks.core.NotebooksCoreBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.Messages
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.installPackageBackground
import com.jetbrains.python.packaging.management.ui.updatePackageBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Notebook6PackageException(val project: Project,
                                val sdk: Sdk,
                                private val pythonVersion: String,
                                private val notebookPackageVersion: String) : JupyterResolvableException() {
  /**
   * Returning true on every read marks this failure as one not to log as failed.
   */
  override val shouldNotLogAsFailed: Boolean
    get() = true

  override fun resolve() {
    launchEdt {
      val message: String = NotebooksCoreBundle.message("old.notebook.version.message", pythonVersion, notebookPackageVersion)
      val title: String = NotebooksCoreBundle.message("jupyter.package.start.error.title")
      val yesText: String = NotebooksCoreBundle.message("notebook.version.update.notebook.package")
      val noText: String = NotebooksCoreBundle.message("notebook.version.install.setuptools")
      // The buttons are update, install and cancel, and index 2 makes cancel the default. The
      // chosen index is matched against Messages.YES (first button) and Messages.NO (second
      // button), so cancel or any other result does nothing.
      when (Messages.showDialog(project, message, title,
                                arrayOf(yesText, noText, Messages.getCancelButton()), 2,
                                Messages.getQuestionIcon())) {
        // The package work moves off the EDT to Dispatchers.Default, and the statistic records
        // success only when updatePackageBackground returns a non-null result.
        Messages.YES -> withContext(Dispatchers.Default) {
          val ui = PythonPackageManagerUI.forSdk(project, sdk)
          val installedPackage = ui.updatePackageBackground("notebook")
          JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, installedPackage != null)
        }
        // Unlike the update branch, installing setuptools records no usage statistic.
        Messages.NO -> withContext(Dispatchers.Default) {
          val ui = PythonPackageManagerUI.forSdk(project, sdk)
          ui.installPackageBackground("setuptools")
        }
        else -> {}
      }
    }
  }
}
