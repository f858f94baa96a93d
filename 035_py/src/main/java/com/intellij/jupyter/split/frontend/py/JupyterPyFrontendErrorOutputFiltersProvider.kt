/*
 * Provides the output filters for a notebook error. These are the default console filters, plus an
 * install-package filter when the remote filters API finds an installable package in the error.
 */
package com.intellij.jupyter.split.frontend.py

import com.intellij.execution.filters.Filter
import com.intellij.jupyter.core.jupyter.editor.outputs.error.JupyterErrorOutputFiltersProvider
import com.intellij.jupyter.split.common.editor.RemoteJupyterFiltersProviderApi
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.project.projectId
import com.intellij.platform.rpc.RemoteApiProviderService
import com.jetbrains.thinclient.filters.ThinClientConsoleFilterProvider
import fleet.rpc.remoteApiDescriptor

class JupyterPyFrontendErrorOutputFiltersProvider : JupyterErrorOutputFiltersProvider {
  override suspend fun getFilters(editor: EditorImpl, exceptionType: String, exceptionValue: String): List<Filter> {
    // An editor with no project gets no filters, and the remote API is not called.
    val project = editor.project ?: return emptyList()

    // Rebuilds the error as one line, for example "ModuleNotFoundError: No module named 'x'", for
    // the remote lookup.
    val errorLine = "$exceptionType: $exceptionValue"
    val packageName = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteJupyterFiltersProviderApi>())
      .getInstallablePackageName(project.projectId(), editor.editorId(), errorLine)

    val defaultFilters = ThinClientConsoleFilterProvider().getDefaultFilters(project).toMutableList()

    // A null package name leaves only the default filters.
    if (packageName != null) {
      defaultFilters += JupyterPyFrontendInstallPackageFilter(project, editor, packageName)
    }

    return defaultFilters
  }
}
