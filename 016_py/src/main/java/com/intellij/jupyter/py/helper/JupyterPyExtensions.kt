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

/**
 * Created on first use and shared by every isPyNotebook check below.
 */
private val pyMatcher by lazy { NotebookLanguageMatcher(JupyterPyDialect) }

/**
 * Returns true if [this] file is supported Jupyter Python notebook.
 */
val VirtualFile?.isPyNotebook: Boolean
  get() = pyMatcher.matches(this)

/**
 * Returns true if [this] file is supported Jupyter Python notebook.
 */
val BackedNotebookVirtualFile.isPyNotebook: Boolean
  get() = pyMatcher.matches(this)

/**
 * Returns true if the virtual file in [this] data context is supported by [JupyterPyDialect].
 */
val DataContext.isPyNotebook: Boolean
  get() = pyMatcher.matches(this)

/**
 * Returns a suitable module for the virtual file in [this] data context.
 */
val DataContext.suggestedModule: Module?
  get() {
    // Needs both a file and a project in the context; if either is absent the result is null.
    val file = getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
    val project = getData(CommonDataKeys.PROJECT) ?: return null
    return JupyterPyUtils.getSuitableModule(project, file)
  }

/**
 * Null when no suitable module is found or that module has no Python SDK.
 */
val DataContext.pythonSdk: Sdk?
  get() = suggestedModule?.getPythonSdk()
