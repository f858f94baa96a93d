/*
 * Finds the managed Jupyter server an action applies to. A server info placed in the action's
 * context wins; otherwise the server configuration is looked up for the module that owns the open
 * notebook file. The execution accessor builds on that result, and every lookup returns null as
 * soon as a step finds nothing.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.jupyter.core.jupyter.connections.action.notebookSession
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.ModuleUtilCore

/**
 * The file-based lookup runs only when the context carries no explicit server info.
 */
val AnActionEvent.jupyterManagedServerInfo: JupyterRuntimeManagedServerInfo?
    get() = dataContext.getData(JupyterRuntimeManagedServerInfo.DATA_KEY)
            ?: managedInfoByFile

val AnActionEvent.jupyterManagedServerExecution: JupyterServerExecution?
    get() {
        val serverInfo = jupyterManagedServerInfo ?: return null
        return JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(serverInfo)
    }

private val AnActionEvent.managedInfoByFile: JupyterRuntimeManagedServerInfo? get() = dataContext.managedInfoByFile

val DataContext.managedInfoByFile: JupyterRuntimeManagedServerInfo?
    get() {
        // Needs a project, a notebook file and a module owning that file, and returns null if any
        // of them is missing.
        val project = getData(CommonDataKeys.PROJECT) ?: return null
        val file = getNotebookFile()?.file ?: return null
        val module = ModuleUtilCore.findModuleForFile(file, project) ?: return null
        return JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, file)
    }

/**
 * Null when the event has no notebook session.
 */
val AnActionEvent.currentKernel: JupyterKernelSpec?
    get() = notebookSession?.kernelSpec
