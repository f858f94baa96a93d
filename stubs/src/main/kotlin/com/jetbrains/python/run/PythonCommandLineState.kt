// Stand-in for the Python plug-in's run state helpers: the PYTHONPATH entries of a module (its content roots), the debugger's server socket.
package com.jetbrains.python.run

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager

object PythonCommandLineState {
  /** A server socket on a free port of the loopback address, for a debugged process to connect to. */
  @JvmStatic
  @Throws(com.intellij.execution.ExecutionException::class)
  fun createServerSocket(): java.net.ServerSocket =
    try {
      java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())
    }
    catch (e: java.io.IOException) {
      throw com.intellij.execution.ExecutionException("Failed to find a free socket port", e)
    }

  @JvmStatic
  fun collectPythonPath(module: Module, sdkHome: String?, shouldAddContentRoots: Boolean, shouldAddSourceRoots: Boolean, isDebug: Boolean): Collection<String> {
    val paths = linkedSetOf<String>()
    val roots = ModuleRootManager.getInstance(module)
    // The stand-in module has content roots only; its sources lie in them.
    if (shouldAddContentRoots || shouldAddSourceRoots) roots.contentRoots.mapTo(paths) { it.path }
    return paths
  }
}
