/*
 * Picks a debug runner for a notebook by asking registered providers, in extension order, whether
 * they suit the SDK of the module holding the notebook's origin file; the first match builds the
 * runner, and DefaultJupyterDebugRunner is used when none match.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager

/**
 * Provides `NotebookDebugRunner` that corresponds to provided `VirtualFile` and `Project`
 */
interface JupyterDebugRunnerProvider {
  fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean

  fun getDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): NotebookDebugRunner

  companion object {
    private const val ID = "com.intellij.jupyter.core.jupyter.notebookDebugRunnerProvider"

    private val EP_NAME = ExtensionPointName.create<JupyterDebugRunnerProvider>(ID)

    fun getSuitableDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): NotebookDebugRunner =
      EP_NAME.extensions.firstOrNull {
        // The module and SDK are looked up again for each provider checked; a file outside any
        // module yields a null SDK, so providers must accept null.
        val module: Module? = ModuleUtilCore.findModuleForFile(virtualFile.originFile, project)
        val jupyterSdk: Sdk? = module?.let { ModuleRootManager.getInstance(it).sdk }
        it.isSuitable(jupyterSdk, virtualFile)
      }?.getDebugRunner(project, virtualFile)
      ?: DefaultJupyterDebugRunner(project, virtualFile)
  }
}
