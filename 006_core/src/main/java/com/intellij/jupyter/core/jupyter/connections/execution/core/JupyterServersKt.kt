/*
 * Selects the server's kernel specs that run on the project interpreter. It compares each spec's
 * first argv entry with the interpreter path and with that path's symlink-resolved real path. For
 * a started managed server it also accepts any relative argv path. For example, if
 * "/venv/bin/python" links to "/usr/bin/python3", a spec launched by either path matches, and on a
 * started managed server so does one launched by "python".
 */
@file:JvmName("JupyterServersKt")

package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.util.io.FileUtil
import java.nio.file.Paths

fun JupyterServer.getProjectInterpreterKernelSpecs(projectInterpreterPath: String): List<JupyterKernelSpec> {
  val projectInterpreterPaths = projectInterpreterPath.getKernelInterpreterPathAlternatives()
  // A null spec list gives an empty result.
  return this.kernelSpecs?.filter { spec ->
    val specPath = spec.getKernelSpecPath()
    isManagedServerRunningFromProjectInterpreter(this, specPath)
    || projectInterpreterPaths.any { specPath == it }
  } ?: emptyList()
}

/**
 * Returns the interpreter path and, if it differs, its resolved real path.
 */
private fun String.getKernelInterpreterPathAlternatives(): List<String> {
  val realPath = resolveSymlink()
  // Only distinct paths are kept, so a path that is not a link yields a single entry.
  return if (realPath != null && realPath != this) listOf(this, realPath) else listOf(this)
}

private fun String.resolveSymlink(): String? {
  return try {
    // toRealPath follows links and throws when the file does not exist; that case yields null, so
    // only the original path is compared.
    Paths.get(this).toRealPath().toString()
  } catch (e: Exception) {
    null
  }
}

private fun JupyterKernelSpec.getKernelSpecPath(): String? {
  // A spec without argv has no path, so it matches nothing.
  return argv?.get(0)
}

private fun isManagedServerRunningFromProjectInterpreter(server: JupyterServer, kernelSpecPath: String?): Boolean {
  if (kernelSpecPath == null) return false

  return when (server.connectionParameters.ownership) {
    // for a started managed server a relative kernel path counts as the project interpreter
    is JupyterConnectionParameters.Ownership.StartedManaged -> !FileUtil.isAbsolute(kernelSpecPath)
    JupyterConnectionParameters.Ownership.Unmanaged -> false
    JupyterConnectionParameters.Ownership.NotStartedManaged -> false
  }
}
