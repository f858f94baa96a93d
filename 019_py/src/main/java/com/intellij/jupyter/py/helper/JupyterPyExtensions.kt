/*
 * Tells whether a file or data context holds a Python notebook, all through one lazily built
 * matcher for the Python dialect, and resolves a module and its Python SDK from a data context.
 */
package com.intellij.jupyter.py.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.NotebookLanguageMatcher
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.getPythonSdk

private val pyMatcher: NotebookLanguageMatcher by lazy {
  NotebookLanguageMatcher(JupyterPyDialect)
}

val VirtualFile?.isPyNotebook: Boolean
  get() = pyMatcher.matches(this)

val BackedNotebookVirtualFile.isPyNotebook: Boolean
  get() = pyMatcher.matches(this)

val DataContext.isPyNotebook: Boolean
  get() = pyMatcher.matches(this)

/**
 * Null when the context lacks either a virtual file or a project; otherwise the choice of module
 * is delegated to getSuitableModule.
 */
val DataContext.suggestedModule: Module?
  get() {
    val file = getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
    val project: Project = getData(CommonDataKeys.PROJECT) ?: return null
    return JupyterPyProjectModulesUtils.getSuitableModule(project, file)
  }

/**
 * Null both when no module is found and when the chosen module has no Python SDK.
 */
val DataContext.pythonSdk: Sdk?
  get() = suggestedModule?.getPythonSdk()
