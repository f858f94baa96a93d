/*
 * Offers to install the package behind a Python ModuleNotFoundError shown in a notebook cell's
 * output. update and actionPerformed follow the same lookup chain: the error output, the editor,
 * the project, then the editor's Python SDK or else the project's. The package name comes from the
 * error message. The install runs in the background, and its result appears in a balloon at the
 * mouse position.
 */
package com.intellij.jupyter.py.actions.output.fix

import com.intellij.jupyter.core.jupyter.editor.outputs.error.fix.JupyterFixErrorBaseAction
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.packaging.PyPackageInstallUtils
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.launchInstallPackageWithBalloonBackground
import com.jetbrains.python.sdk.getPythonSdk

class JupyterFixModuleNotFoundErrorAction : JupyterFixErrorBaseAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val errorOutput = getErrorOutput(e) ?: return
    val dataContext = e.dataContext
    val notebookEditor = dataContext.notebookEditor ?: return
    val project = notebookEditor.project ?: return
    val pythonSdk = notebookEditor.getPythonSdk() ?: project.getPythonSdk() ?: return
    val contextComponent = e.dataContext.getContextComponent() ?: return
    // The balloon is placed at the pointer, so nothing happens if the mouse is not over the
    // context component.
    val mousePosition = contextComponent.mousePosition ?: return
    val point = RelativePoint(contextComponent, mousePosition)

    val packageName = getPackageName(errorOutput, project, pythonSdk) ?: return

    launchBackground { PythonPackageManagerUI.forSdk(project, pythonSdk).launchInstallPackageWithBalloonBackground(packageName, point) }
  }

  override fun getActionUpdateThread(): ActionUpdateThread =
    ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Hidden by default, so every early return below leaves the action hidden.
    e.presentation.isEnabledAndVisible = false
    val errorOutput = getErrorOutput(e) ?: return
    if (errorOutput.ename != "ModuleNotFoundError") return
    val dataContext = e.dataContext
    val notebookEditor = dataContext.notebookEditor ?: return
    val project = notebookEditor.project ?: return
    val pythonSdk = notebookEditor.getPythonSdk() ?: project.getPythonSdk() ?: return
    // actionPerformed returns without acting when there is no context component, so the action is
    // not shown in that case either.
    e.dataContext.getContextComponent() ?: return

    val packageName = getPackageName(errorOutput, project, pythonSdk) ?: return

    e.presentation.isEnabledAndVisible = true
    // The menu text names the package to be installed, not the module from the error.
    e.presentation.text = JupyterPyBundle.message("install.package.action.name", packageName)
  }

  private fun getPackageName(errorOutput: JupyterErrorOutput, project: Project, pythonSdk: Sdk): @NlsSafe String? {
    val line = errorOutput.evalue
    val prefix = "No module named '"
    if (!line.startsWith(prefix)) return null
    // For "No module named 'foo.bar'", removing the prefix gives "foo.bar'". Dropping up to and
    // including the last quote gives "foo.bar". If there is no closing quote, the result is empty.
    val moduleName = line.removePrefix(prefix).dropLastWhile { it != '\'' }.dropLast(1)
    // The module name is mapped to an installable package for this SDK. A null result hides the
    // action or stops the install.
    return PyPackageInstallUtils.offeredPackageForNotFoundModule(project, pythonSdk, moduleName)
  }
}
