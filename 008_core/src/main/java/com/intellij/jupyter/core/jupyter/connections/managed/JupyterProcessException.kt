package com.intellij.jupyter.core.jupyter.connections.managed

/**
 * If something goes wrong with the Jupyter process.
 *
 * @param exitCode exit code of the process, or null
 */
class JupyterProcessException(val exitCode: Int?, stderrData: String) : RuntimeException(stderrData)
