/*
 * Resolves which managed Jupyter server an action event or data context refers to. An explicit
 * data-key value wins. Otherwise the notebook file in the context is mapped to its module, and the
 * configuration provider is asked for that module's managed server info. The resolved info can
 * then be turned into a server execution, and the current kernel spec is read from the event's
 * notebook session.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.action.notebookSession
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.ModuleUtilCore

fun AnActionEvent.getJupyterManagedServerExecution(): JupyterServerExecution? {
    // Without resolvable managed info the execution provider is not consulted and the result is
    // null.
    val jupyterManagedServerInfo = this.getJupyterManagedServerInfo() ?: return null

    return JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(jupyterManagedServerInfo)
}

fun AnActionEvent.getJupyterManagedServerInfo(): JupyterRuntimeManagedServerInfo? =
    dataContext.getData(JupyterRuntimeManagedServerInfo.DATA_KEY) ?: getManagedInfoByFile()

private fun AnActionEvent.getManagedInfoByFile(): JupyterRuntimeManagedServerInfo? {
    return dataContext.getManagedInfoByFile()
}

fun DataContext.getManagedInfoByFile(): JupyterRuntimeManagedServerInfo? {
    // Each missing piece ends the lookup with null: no project, no notebook file, or no module
    // containing that file.
    val project = getData(CommonDataKeys.PROJECT) ?: return null

    val virtualFile = getNotebookFile()?.file ?: return null
    val module = ModuleUtilCore.findModuleForFile(virtualFile, project) ?: return null

    return JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, getNotebookFile()?.file)
}

/**
 * Null when the event has no notebook session or the session has no kernel spec.
 */
val AnActionEvent.currentKernel: JupyterKernelSpec?
    get() = this.notebookSession?.kernelSpec
