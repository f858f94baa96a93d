/*
 * Jupyter process failure carrying a nullable exit code, with stderr as the message.
 */
package com.intellij.jupyter.core.jupyter.connections

class JupyterProcessException(val exitCode: Int?, stderrData: String)
  : RuntimeException(stderrData)
